// Stand-in of the host (Minecraft 1.21.1): a slider holding a 0..1 value, set by clicking or dragging along it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Arrow keys leave this slider's value alone, whereas Minecraft's slider steps it with left and
 * right.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) { onDrag(mx, my); }

    @Override
    public void onDrag(double mx, double my) {
        double v = Math.max(0.0, Math.min(1.0, (mx - (x + 4)) / (width - 8)));
        if (v != value) {
            value = v;
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int hx = x + (int) (value * (width - 8));
        g.fill(hx, y, hx + 8, y + height, 0xC0FFFFFF);
    }
}
