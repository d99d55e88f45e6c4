// Stand-in of the host (NeoForge 21.1): posted when a mob is about to take a new target.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private final LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
        this.entity = entity;
        this.newTarget = newTarget;
    }

    public LivingEntity getEntity() { return entity; }

    public LivingEntity getNewAboutToBeSetTarget() { return newTarget; }
}
