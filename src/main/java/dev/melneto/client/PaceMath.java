package dev.melneto.client;

/**
 * Frame-pacing math for the recorder.
 */
final class PaceMath {
    private PaceMath() {}

    /**
     * Frame slots owed for the ticks elapsed since the last slotted tick, for a target stream
     * {@code fps}. Returns 0 while less than one interval has passed; otherwise the number of whole
     * intervals, capped at half a second of frames (at least one).
     */
    static int slotsFor(double elapsedTicks, double ticksPerFrame, int fps) {
        // At 20 ticks/s and 30 fps, ticksPerFrame is about 0.667, so 2.1 elapsed ticks gives 3
        // slots. The cap is fps/2, but never less than 1.
        if (elapsedTicks < ticksPerFrame) return 0;
        int slots = (int) (elapsedTicks / ticksPerFrame);
        return Math.min(slots, Math.max(1, fps / 2));
    }
}
