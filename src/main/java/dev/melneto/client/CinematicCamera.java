package dev.melneto.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The cinematic camera's frames. CinematicDirector pushes one each game tick; each rendered frame
 * samples between the frame pushed before and the latest one.
 */
public final class CinematicCamera {

    public record Frame(Vec3 eye, float yaw, float pitch, float roll, float fov) {}

    private static boolean active;
    private static Frame previous;
    private static Frame latest;

    private CinematicCamera() {}

    public static boolean active() {
        return active;
    }

    public static void setActive(boolean on) {
        active = on;
        // Turning it off forgets the frames, so a new cinema never starts from an old one's.
        if (!on) {
            previous = null;
            latest = null;
        }
    }

    public static void push(Frame frame, boolean cut) {
        // A cut, or the first frame, has nothing to ease from.
        previous = cut || latest == null ? frame : latest;
        latest = frame;
    }

    /** The frame to show at partialTick between the last two ticks, or null while there is none. */
    public static Frame sample(float partialTick) {
        if (latest == null || previous == latest) return latest;
        float t = Mth.clamp(partialTick, 0F, 1F);
        // Yaw eases the short way round, so 350 to 10 passes through 0 rather than 180.
        return new Frame(previous.eye().lerp(latest.eye(), t),
            Mth.rotLerp(t, previous.yaw(), latest.yaw()),
            Mth.lerp(t, previous.pitch(), latest.pitch()),
            Mth.lerp(t, previous.roll(), latest.roll()),
            Mth.lerp(t, previous.fov(), latest.fov()));
    }
}
