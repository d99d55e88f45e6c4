/*
 * Carries a battle id and a winner id from server to client, where ModNetwork registers it as
 * client-bound. The handler hands the message to ClientPackets on the main thread.
 */
package dev.melneto.network;

import dev.melneto.client.ClientPackets;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleEndPacket(long battleId, int winnerId) implements CustomPacketPayload {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("melneto", "battle_end");
	public static final CustomPacketPayload.Type<BattleEndPacket> TYPE = new CustomPacketPayload.Type<>(ID);

	/**
	 * Wire order is battleId as a variable-length long, then winnerId as a variable-length int,
	 * and both sides decode in this same order.
	 */
	public static final StreamCodec<ByteBuf, BattleEndPacket> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, BattleEndPacket::battleId,
		ByteBufCodecs.VAR_INT, BattleEndPacket::winnerId,
		BattleEndPacket::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BattleEndPacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> ClientPackets.handleBattleEnd(msg));
	}
}
