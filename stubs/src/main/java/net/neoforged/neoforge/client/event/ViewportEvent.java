// Stand-in of the host (NeoForge 21.1): lets mods change the camera's angles and field of view for a frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Only the partial tick here; NeoForge's event also gives the renderer and camera.
 */
public abstract class ViewportEvent extends Event {
    private final double partialTick;

    protected ViewportEvent(double partialTick) {
        this.partialTick = partialTick;
    }

    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;

        public ComputeCameraAngles(double partialTick, float yaw, float pitch, float roll) {
            super(partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }

        public float getPitch() { return pitch; }

        public float getRoll() { return roll; }

        public void setYaw(float yaw) { this.yaw = yaw; }

        public void setPitch(float pitch) { this.pitch = pitch; }

        public void setRoll(float roll) { this.roll = roll; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(double partialTick, double fov, boolean usedConfiguredFov) {
            super(partialTick);
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public boolean usedConfiguredFov() { return usedConfiguredFov; }

        public double getFOV() { return fov; }

        public void setFOV(double fov) { this.fov = fov; }
    }
}
