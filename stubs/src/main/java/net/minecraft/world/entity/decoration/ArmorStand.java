// Stand-in of the host (Minecraft 1.21.1): an armor stand, living but no mob.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level) {
        super(level);
        width = 0.5F;
        height = 1.975F;
    }
}
