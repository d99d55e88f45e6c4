// Stand-in of the host (Minecraft 1.21.1): the main render target, the GL window's framebuffer.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
