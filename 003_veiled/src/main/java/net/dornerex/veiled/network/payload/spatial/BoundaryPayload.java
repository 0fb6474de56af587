/*
 * Wraps one BoundaryUpdate as a custom network payload whose byte layout comes from
 * BoundaryCodecs: the codec hands the wrapped update to writeUpdate on send and builds a new
 * record from readUpdate on receipt, and type() reports the fixed TYPE id.
 */
package net.dornerex.veiled.network.payload.spatial;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.boundary.BoundaryCodecs;
import net.dornerex.veiled.spatial.BoundaryUpdate;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BoundaryPayload(BoundaryUpdate update) implements CustomPacketPayload {
    public static final Type<BoundaryPayload> TYPE =
            new Type<>(Veiled.id("spatial_boundaries_v1"));
    /**
     * Both directions delegate to BoundaryCodecs, so any change to the wire form belongs there
     * rather than in this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoundaryPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> BoundaryCodecs.writeUpdate(buf, value.update()),
                    buf -> new BoundaryPayload(BoundaryCodecs.readUpdate(buf))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
