// Stand-in of the host (Minecraft 1.21.1): the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return Math.min(Math.max(v, min), max); }

    public static double clamp(double v, double min, double max) { return Math.min(Math.max(v, min), max); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return d;
    }

    /** Lerps an angle in degrees the short way round. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
}
