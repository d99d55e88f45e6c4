// Stand-in of the host (Minecraft 1.21.1): height map kinds.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
