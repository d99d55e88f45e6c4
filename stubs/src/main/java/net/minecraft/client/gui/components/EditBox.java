// Stand-in of the host (Minecraft 1.21.1): a one-line text field; typing edits it and calls its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c) {
        // Characters go to the end, as this stub keeps no cursor; the game's EditBox inserts at
        // the cursor and skips characters not allowed in chat.
        if (value.length() < maxLength) setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (key != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.renderOutline(x, y, width, height, 0xFFA0A0A0);
        g.drawString(font, font.plainSubstrByWidth(value, width - 8), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
