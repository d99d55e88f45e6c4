// Stand-in of the host (Minecraft 1.21.1): the result of a ray clip against the world.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK }

    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() { return type; }

    public Vec3 getLocation() { return location; }
}
