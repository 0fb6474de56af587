/*
 * Carries one SpatialContextUpdate as a custom packet payload under the spatial_context_v2 id,
 * with both directions of the codec handed to SpatialCodecs.context.
 */
package net.dornerex.veiled.network.payload.spatial;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.common.SpatialCodecs;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpatialContextPayload(SpatialContextUpdate update) implements CustomPacketPayload {

    public static final Type<SpatialContextPayload> TYPE = new Type<>(Veiled.id("spatial_context_v2"));

    /**
     * The two-argument context call writes the update and the one-argument call reads it back, so
     * they must agree on field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpatialContextPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> SpatialCodecs.context(buffer, payload.update()),
            buffer -> new SpatialContextPayload(SpatialCodecs.context(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
