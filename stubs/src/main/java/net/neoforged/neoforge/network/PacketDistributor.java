// Stand-in of the host (NeoForge 21.1): sends a payload through its registered codec and hands it to the other side's handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Unlike NeoForge, which writes to that player's connection, this stub delivers in-process
     * only to the local client player and silently drops the rest, so sendToAllPlayers reaches
     * just that one.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // One process: the local player is the only one a client is attached to.
        if (mc == null || mc.player == null || mc.player.getId() != player.getId()) return;
        deliver(payload, true, mc.player, mc::execute);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) sendToPlayer(p, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || mc.player == null) throw new IllegalStateException("not connected to a server");
        Player sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        deliver(payload, false, sender, server::execute);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player receiver,
            java.util.function.Consumer<Runnable> queue) {
        var reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (reg == null || reg.toClient() != toClient) {
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered for this direction");
        }
        ByteBuf wire = Unpooled.buffer();
        reg.codec().encode(wire, (T) payload);
        T received = reg.codec().decode(wire);
        if (wire.isReadable()) throw new IllegalStateException("payload " + payload.type().id() + " left unread bytes");
        reg.handler().handle(received, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                queue.accept(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }

            @Override
            public Player player() { return receiver; }
        });
    }
}
