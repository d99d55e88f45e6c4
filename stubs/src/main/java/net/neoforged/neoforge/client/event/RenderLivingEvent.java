// Stand-in of the host (NeoForge 21.1): posted before a living entity draws; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;

    protected RenderLivingEvent(T entity) {
        this.entity = entity;
    }

    public T getEntity() { return entity; }

    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> implements ICancellableEvent {
        public Pre(T entity) {
            super(entity);
        }
    }
}
