/*
 * Hand-written codec for a payload carrying a match id, a dimension name, chunk coordinates, a
 * token and two context counters. writeLoading and readLoading must list the eight fields in the
 * same order, because nothing on the wire marks where one field ends.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchClientLoadingPayload(UUID matchId, String dimension, int chunkX, int chunkZ, long token, UUID contextId, long contextSequence, long boundaryRevision) implements CustomPacketPayload {
    public static final Type<MatchClientLoadingPayload> TYPE = new Type<>(Veiled.id("match_client_loading_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchClientLoadingPayload> CODEC = StreamCodec.of(
            (buffer, value) -> writeLoading(buffer, value),
            buffer -> readLoading(buffer)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static MatchClientLoadingPayload readLoading(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads happen in exactly the
        // order writeLoading wrote the fields.
        return new MatchClientLoadingPayload(
                buf.readUUID(),
                buf.readUtf(256),
                buf.readInt(),
                buf.readInt(),
                buf.readLong(),
                buf.readUUID(),
                buf.readVarLong(),
                buf.readVarLong()
        );
    }

    private static void writeLoading(RegistryFriendlyByteBuf buf, MatchClientLoadingPayload value) {
        buf.writeUUID(value.matchId);
        // The 256-character cap applies on both sides. A longer dimension string fails to encode,
        // and the reader refuses one over the same cap.
        buf.writeUtf(value.dimension, 256);
        buf.writeInt(value.chunkX);
        buf.writeInt(value.chunkZ);
        buf.writeLong(value.token);
        buf.writeUUID(value.contextId);
        // VarLong keeps small non-negative counters short, while a negative value costs ten bytes.
        buf.writeVarLong(value.contextSequence);
        buf.writeVarLong(value.boundaryRevision);
    }
}
