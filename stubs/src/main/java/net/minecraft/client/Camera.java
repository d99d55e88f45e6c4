// Stand-in of the host (Minecraft 1.21.1): the frame's camera: placed at the viewer's eye by setup, turned by the viewport events.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float roll;
    private double fov;

    public void setup(BlockGetter level, Entity entity, boolean detachedCamera, boolean firstPersonView, float partialTick) {
        detached = detachedCamera;
        setPosition(entity.getEyePosition());
        setRotation(entity.getYRot(), entity.getXRot());
    }

    protected void setPosition(Vec3 pos) { position = pos; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The host applies the angles and field of view that the viewport events gave. */
    public void applyView(float yaw, float pitch, float roll, double fov) {
        setRotation(yaw, pitch);
        this.roll = roll;
        this.fov = fov;
    }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public float getRoll() { return roll; }

    public double getFov() { return fov; }
}
