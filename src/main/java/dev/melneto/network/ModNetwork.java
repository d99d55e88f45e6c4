/*
 * Registers the mod's three custom payloads when NeoForge fires RegisterPayloadHandlersEvent on
 * the mod bus. The two battle messages are registered as server-to-client and the follow message
 * as client-to-server, each with its codec and handler.
 */
package dev.melneto.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "melneto", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetwork {
	private ModNetwork() {
	}

	public static void init() {
		// registration happens through the mod bus event below
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// All three payloads are registered under network version "1" through this one registrar.
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(
			BattleStartPacket.TYPE,
			BattleStartPacket.STREAM_CODEC,
			(payload, context) -> BattleStartPacket.handle(payload, context)
		);
		registrar.playToClient(
			BattleEndPacket.TYPE,
			BattleEndPacket.STREAM_CODEC,
			(payload, context) -> BattleEndPacket.handle(payload, context)
		);
		registrar.playToServer(
			CinemaFollowPacket.TYPE,
			CinemaFollowPacket.STREAM_CODEC,
			(payload, context) -> CinemaFollowPacket.handle(payload, context)
		);
	}
}
