// Stand-in of the host (Minecraft 1.21.1): an entity with an id, a place, a box and a name; no physics.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private Component customName;
    protected float width = 0.6F;
    protected float height = 1.8F;

    public Entity(Level level) {
        this.level = level;
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public boolean isAlive() { return !removed; }

    public boolean isSpectator() { return false; }

    /** Nothing rides anything in the stand-in. */
    public boolean isPassenger() { return false; }

    public float getBbHeight() { return height; }

    /**
     * Eyes sit at 0.9 of the height here; the game's default is 0.85 of it, and players use fixed
     * per-pose values.
     */
    public float getEyeHeight() { return height * 0.9F; }

    public Vec3 getEyePosition() { return position().add(0, getEyeHeight(), 0); }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public void setCustomName(Component name) { this.customName = name; }

    public Component getDisplayName() {
        // Without a custom name this gives the Java class name; the game gives the entity type's
        // translated name.
        return customName != null ? customName : Component.literal(getClass().getSimpleName());
    }

    public void tick() {}

    /** The client mirror: takes over what the server's copy shows. */
    public void syncFrom(Entity server) {
        id = server.id;
        uuid = server.uuid;
        x = server.x;
        y = server.y;
        z = server.z;
        yRot = server.yRot;
        xRot = server.xRot;
        deltaMovement = server.deltaMovement;
        removed = server.removed;
        customName = server.customName;
        width = server.width;
        height = server.height;
    }
}
