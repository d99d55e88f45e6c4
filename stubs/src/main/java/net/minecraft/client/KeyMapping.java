// Stand-in of the host (Minecraft 1.21.1): a key binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    /**
     * The input type is ignored and the key code alone binds the mapping, whereas Minecraft builds
     * the key from both type and code.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKey() { return key; }

    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name, e.g. B or F9. */
    public Component getTranslatedKeyMessage() {
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return Component.literal("F" + (key - GLFW.GLFW_KEY_F1 + 1));
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) return Component.literal(String.valueOf((char) key));
        return Component.literal("Key " + key);
    }
}
