/*
 * Server-bound message from a client, carrying a start flag and two ids, aId and bId. On arrival
 * it is passed with its sending player to FollowTracker.handlePacket on the server thread.
 */
package dev.melneto.network;

import dev.melneto.server.FollowTracker;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CinemaFollowPacket(boolean start, int aId, int bId) implements CustomPacketPayload {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("melneto", "cinema_follow");
	public static final CustomPacketPayload.Type<CinemaFollowPacket> TYPE = new CustomPacketPayload.Type<>(ID);

	/**
	 * Encoded as one boolean then two var-ints in record order, and the same codec serves both the
	 * sending client and the receiving server.
	 */
	public static final StreamCodec<ByteBuf, CinemaFollowPacket> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.BOOL, CinemaFollowPacket::start,
		ByteBufCodecs.VAR_INT, CinemaFollowPacket::aId,
		ByteBufCodecs.VAR_INT, CinemaFollowPacket::bId,
		CinemaFollowPacket::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CinemaFollowPacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			Player sender = ctx.player();
			// Only a sender that is a ServerPlayer reaches the tracker; any other value, including
			// null, is skipped without error.
			if (sender instanceof ServerPlayer serverPlayer) {
				FollowTracker.handlePacket(msg, serverPlayer);
			}
		});
	}
}
