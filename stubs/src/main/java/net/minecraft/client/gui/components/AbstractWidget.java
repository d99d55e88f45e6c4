// Stand-in of the host (Minecraft 1.21.1): a GUI widget with a box and a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public boolean isMouseOver(double mx, double my) {
        return active && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void onClick(double mx, double my) {}

    public void onDrag(double mx, double my) {}

    public boolean keyPressed(int key) { return false; }

    public boolean charTyped(char c) { return false; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws a plain box, outline and label itself, whereas Minecraft's AbstractWidget leaves
        // drawing to each subclass's renderWidget.
        g.fill(x, y, x + width, y + height, active ? 0xFF3A3A3A : 0xFF202020);
        g.renderOutline(x, y, width, height, isMouseOver(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF000000);
        g.drawCenteredString(Minecraft.getInstance().font, message.getString(), x + width / 2, y + (height - 8) / 2,
            active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
