/*
 * Declares a field-less marker payload under its own id; since it carries no data, only its
 * arrival means anything to the receiver.
 */
package net.dornerex.veiled.network.payload.spatial;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BoundaryProtocolPayload() implements CustomPacketPayload {
    public static final Type<BoundaryProtocolPayload> TYPE =
            new Type<>(Veiled.id("spatial_boundary_protocol_v1"));
    /**
     * StreamCodec.unit writes no bytes and decodes to this same instance, which is valid because
     * all instances of an empty record are equal.
     */
    public static final StreamCodec<FriendlyByteBuf, BoundaryProtocolPayload> CODEC =
            StreamCodec.unit(new BoundaryProtocolPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
