// Stand-in of the host (Minecraft 1.21.1): a mob that keeps a target; no AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Listeners here can only cancel, since this stub's event cannot replace the new target, unlike
 * NeoForge's.
 */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(Level level) {
        super(level);
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        if (!level().isClientSide()) {
            LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
            if (event.isCanceled()) return;
            target = event.getNewAboutToBeSetTarget();
        }
        this.target = target;
    }
}
