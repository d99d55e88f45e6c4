// Stand-in of the host (Minecraft 1.21.1): codecs for plain values; VAR_* use 7-bit variable-length groups.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVar, ByteBufCodecs::readVar);

    /**
     * Decoding reads up to ten bytes and keeps the low 32 bits; the game's VarInt throws after
     * five.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
        (buf, v) -> writeVar(buf, v & 0xFFFFFFFFL), buf -> (int) (long) readVar(buf));

    private static void writeVar(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    private static Long readVar(ByteBuf buf) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 64) throw new IllegalStateException("VarLong too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }
}
