/*
 * Client-bound message announcing a battle with its battle id plus aId and bId, which is decoded
 * and then handed to ClientPackets.handleBattleStart.
 */
package dev.melneto.network;

import dev.melneto.client.ClientPackets;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleStartPacket(long battleId, int aId, int bId) implements CustomPacketPayload {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("melneto", "battle_start");
	public static final CustomPacketPayload.Type<BattleStartPacket> TYPE = new CustomPacketPayload.Type<>(ID);

	/**
	 * Fields go on the wire in record order, a var-long battle id then two var-ints, so reordering
	 * here changes the format for both ends.
	 */
	public static final StreamCodec<ByteBuf, BattleStartPacket> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, BattleStartPacket::battleId,
		ByteBufCodecs.VAR_INT, BattleStartPacket::aId,
		ByteBufCodecs.VAR_INT, BattleStartPacket::bId,
		BattleStartPacket::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BattleStartPacket msg, IPayloadContext ctx) {
		// enqueueWork defers the call from the network thread to the game's main thread.
		ctx.enqueueWork(() -> ClientPackets.handleBattleStart(msg));
	}
}
