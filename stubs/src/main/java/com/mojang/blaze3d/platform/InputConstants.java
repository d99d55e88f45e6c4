// Stand-in of the host (Minecraft 1.21.1): the kinds of input a key mapping binds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, MOUSE }
}
