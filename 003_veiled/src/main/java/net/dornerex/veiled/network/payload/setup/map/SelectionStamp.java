/*
 * Bundles a ledger scope, a non-negative epoch and an operation id. Its codec is package-private,
 * so it can only be embedded by payloads in this package, and decoding goes through the
 * constructor, which rejects null ids and negative epochs.
 */
package net.dornerex.veiled.network.payload.setup.map;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Immutable scope, epoch and operation of a selection ledger entry. */
public record SelectionStamp(UUID scope, long epoch, UUID operation) {
    static final StreamCodec<RegistryFriendlyByteBuf, SelectionStamp> CODEC = StreamCodec.of(
            (buf, stamp) -> {
                buf.writeUUID(stamp.scope());
                buf.writeVarLong(stamp.epoch());
                buf.writeUUID(stamp.operation());
            },
            buf -> new SelectionStamp(buf.readUUID(), buf.readVarLong(), buf.readUUID()));

    public SelectionStamp {
        Objects.requireNonNull(scope);
        Objects.requireNonNull(operation);
        if (epoch < 0L) throw new IllegalArgumentException("Negative selection ledger epoch");
    }
}
