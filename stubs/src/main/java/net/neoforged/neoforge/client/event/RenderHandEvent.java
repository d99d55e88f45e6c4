// Stand-in of the host (NeoForge 21.1): posted before the first-person hand draws; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
}
