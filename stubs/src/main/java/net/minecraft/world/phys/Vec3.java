// Stand-in of the host (Minecraft 1.21.1): an immutable 3D vector.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    public Vec3 subtract(Vec3 o) { return add(-o.x, -o.y, -o.z); }

    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }

    public double lengthSqr() { return x * x + y * y + z * z; }

    public double length() { return Math.sqrt(lengthSqr()); }

    public double distanceTo(Vec3 o) { return subtract(o).length(); }

    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-4 ? ZERO : scale(1 / l);
    }

    public Vec3 lerp(Vec3 to, double t) { return add(to.subtract(this).scale(t)); }

    /** Look direction for a pitch and yaw in degrees; yaw 0 faces +Z, positive pitch looks down. */
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        // Exact double trig; the game uses its float sine table, so low digits can differ.
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(yaw);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /**
     * Two decimals; the game prints full values.
     */
    @Override
    public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
