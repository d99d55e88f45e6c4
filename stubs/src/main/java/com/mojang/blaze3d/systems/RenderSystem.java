// Stand-in of the host (Minecraft 1.21.1): render state; the shader colour tints texture blits.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1F, 1F, 1F, 1F};

    private RenderSystem() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    /** The GUI image always blends, so these change nothing here. */
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}
}
