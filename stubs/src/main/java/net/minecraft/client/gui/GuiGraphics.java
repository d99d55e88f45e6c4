// Stand-in of the host (Minecraft 1.21.1): draws the GUI onto an image of the GUI's size; flush() puts it into the framebuffer.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.g = image.createGraphics();
    }

    /**
     * The GUI scale is 1 here, so this is the image's width, whereas Minecraft returns the window
     * width divided by the GUI scale.
     */
    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    public PoseStack pose() { return pose; }

    /** Puts what has been drawn so far into the framebuffer. */
    public void flush() { minecraft.present(image); }

    private Graphics2D prepared() {
        g.setTransform(pose.last());
        g.setComposite(AlphaComposite.SrcOver);
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Graphics2D gr = prepared();
        gr.setColor(new Color(color, true));
        gr.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        Graphics2D gr = prepared();
        gr.setPaint(new GradientPaint(0, y1, new Color(colorFrom, true), 0, y2, new Color(colorTo, true)));
        gr.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        Graphics2D gr = prepared();
        gr.setFont(font.awt);
        int baseline = y + font.metrics.getAscent() - 1;
        if (shadow) {
            gr.setColor(new Color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), true));
            gr.drawString(text, x + 1, baseline + 1);
        }
        gr.setColor(new Color(color, true));
        gr.drawString(text, x, baseline);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    /** Draws the texture's region (u, v, uWidth, vHeight) into (x, y, width, height), with the shader colour's alpha. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int texWidth, int texHeight) {
        BufferedImage tex = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        float sx = tex.getWidth() / (float) texWidth, sy = tex.getHeight() / (float) texHeight;
        Graphics2D gr = prepared();
        // Only the shader colour's alpha is used and its red, green and blue are ignored, whereas
        // Minecraft tints the texture with all four.
        gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0F, Math.min(1F, RenderSystem.getShaderColor()[3]))));
        gr.drawImage(tex, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy), (int) ((u + uWidth) * sx),
            (int) ((v + vHeight) * sy), null);
    }

    private static BufferedImage load(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            // A missing texture throws here, whereas Minecraft logs it and draws its
            // missing-texture pattern instead.
            if (in == null) throw new IOException("missing texture " + path);
            return ImageIO.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
