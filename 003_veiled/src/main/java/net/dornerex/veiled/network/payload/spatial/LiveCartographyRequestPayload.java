/*
 * Asks for a live document by context, sequence and content hash, sent as a UUID, a varlong and a
 * string capped at 64 characters.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LiveCartographyRequestPayload(UUID contextId, long sequence, String hash)
        implements CustomPacketPayload {
    public static final Type<LiveCartographyRequestPayload> TYPE =
            new Type<>(Veiled.id("spatial_cartography_request_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LiveCartographyRequestPayload>
            CODEC = StreamCodec.of(
                    (b, v) -> { b.writeUUID(v.contextId()); b.writeVarLong(v.sequence());
                            b.writeUtf(v.hash(), 64); },
                    b -> new LiveCartographyRequestPayload(
                            b.readUUID(), b.readVarLong(), b.readUtf(64)));

    /**
     * The hash must be exactly 64 lowercase hex characters, so an uppercase hex string or a
     * 63-character one is rejected even though it looks like a hash.
     */
    public LiveCartographyRequestPayload {
        if (sequence < 0 || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid live document request");
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
