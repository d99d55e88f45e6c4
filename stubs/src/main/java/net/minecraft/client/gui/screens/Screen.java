// Stand-in of the host (Minecraft 1.21.1): a screen with widgets; takes clicks, drags and key presses (Escape closes it).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() { return widgets; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : new ArrayList<>(widgets)) w.render(g, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    protected void renderPanorama(GuiGraphics g, float partialTick) {
        g.fill(0, 0, width, height, 0xFF28384A);
    }

    /**
     * Any mouse button clicks the first widget under the pointer; in the game each child's own
     * mouseClicked decides, and buttons react to the left one only.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : new ArrayList<>(widgets)) {
            if (w.isMouseOver(mx, my)) {
                focused = w;
                w.onClick(mx, my);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        // Any button drags the focused widget; the game forwards drags only while dragging with
        // the left button.
        if (focused == null) return false;
        focused.onDrag(mx, my);
        return true;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c); }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
