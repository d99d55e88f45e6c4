// Stand-in of the host (Minecraft 1.21.1): something blocks can be read from.
package net.minecraft.world.level;

public interface BlockGetter {
}
