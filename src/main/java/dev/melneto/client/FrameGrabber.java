package dev.melneto.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Reads back the rendered main target each movie frame. The readback is
 * synchronous.
 */
final class FrameGrabber {

    private FrameGrabber() {}

    /**
     * Grabs the current main render target as tightly-packed RGBA, top row first.
     * Returns null if the target isn't valid.
     */
    static byte[] grab() {
        RenderTarget fbo = Minecraft.getInstance().getMainRenderTarget();
        int w = fbo.width;
        int h = fbo.height;
        // A zero-size target returns null, so callers must handle a frame with no pixels.
        if (w <= 0 || h <= 0) return null;

        // Four bytes per pixel are allocated fresh on each call, for example 1920x1080 needs
        // 8,294,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        return flip(buf, w, h);
    }

    private static byte[] flip(ByteBuffer src, int w, int h) {
        int row = w * 4;
        byte[] out = new byte[row * h];
        for (int y = 0; y < h; y++) {
            // GL returns the bottom row first, so output row y takes source row h-1-y.
            src.position((h - 1 - y) * row);
            src.get(out, y * row, row);
        }
        src.clear();
        return out;
    }
}
