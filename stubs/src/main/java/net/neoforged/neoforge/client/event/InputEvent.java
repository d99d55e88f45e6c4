// Stand-in of the host (NeoForge 21.1): key presses and attack/use.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }

        public int getAction() { return action; }
    }

    /**
     * No hand, key mapping or attack/use flag here, unlike NeoForge's event.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private boolean swingHand = true;

        public void setSwingHand(boolean value) { swingHand = value; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}
