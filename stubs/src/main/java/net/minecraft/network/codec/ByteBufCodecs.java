// Stand-in for Minecraft's ByteBufCodecs (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.network.FriendlyByteBuf;

/** Codecs for plain values over any netty buffer. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> FriendlyByteBuf.writeVarInt(buffer, value), buffer -> FriendlyByteBuf.readVarInt(buffer));
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buffer, value) -> FriendlyByteBuf.writeVarLong(buffer, value), buffer -> FriendlyByteBuf.readVarLong(buffer));
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, value) -> FriendlyByteBuf.writeUtf(buffer, value, Short.MAX_VALUE),
            buffer -> FriendlyByteBuf.readUtf(buffer, Short.MAX_VALUE));

    private ByteBufCodecs() {
    }

    /** A value sent as the VarInt id the two functions map it to and from. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buffer, value) -> FriendlyByteBuf.writeVarInt(buffer, toId.applyAsInt(value)),
                buffer -> byId.apply(FriendlyByteBuf.readVarInt(buffer)));
    }
}
