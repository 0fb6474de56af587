/*
 * Carries no data: a packet under the spatial_protocol_v3 id is the whole message.
 */
package net.dornerex.veiled.network.payload.spatial;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpatialProtocolPayload() implements CustomPacketPayload {

    public static final Type<SpatialProtocolPayload> TYPE = new Type<>(Veiled.id("spatial_protocol_v3"));

    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance, and encoding
     * passes its equality check because records without components are all equal.
     */
    public static final StreamCodec<FriendlyByteBuf, SpatialProtocolPayload> CODEC =
            StreamCodec.unit(new SpatialProtocolPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
