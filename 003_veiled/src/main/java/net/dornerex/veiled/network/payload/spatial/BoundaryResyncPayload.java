/*
 * Carries a context UUID and a non-negative sequence number, sent as a raw UUID followed by a
 * variable-length long.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BoundaryResyncPayload(UUID contextId, long contextSequence)
        implements CustomPacketPayload {
    public static final Type<BoundaryResyncPayload> TYPE =
            new Type<>(Veiled.id("spatial_boundaries_resync_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoundaryResyncPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeUUID(value.contextId());
                        // VarLong keeps small sequences to a few bytes, for example 300 takes two,
                        // so typical counters stay compact.
                        buf.writeVarLong(value.contextSequence());
                    },
                    buf -> new BoundaryResyncPayload(buf.readUUID(), buf.readVarLong())
            );

    /**
     * The compact constructor runs for decoded packets as well as local ones, so a received
     * negative sequence throws IllegalArgumentException instead of producing a record.
     */
    public BoundaryResyncPayload {
        Objects.requireNonNull(contextId);
        if (contextSequence < 0) {
            throw new IllegalArgumentException("Negative sequence");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
