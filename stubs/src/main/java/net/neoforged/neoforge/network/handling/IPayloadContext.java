// Stand-in of the host (NeoForge 21.1): where a payload was received.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sender on the server, the local player on the client. */
    Player player();
}
