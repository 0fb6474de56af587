/*
 * Asks about a photograph by match id and exposure id, encoded as two UUIDs and decoded in the
 * same order.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PhotographStatusRequestPayload(UUID matchId,
                                             UUID exposureId) implements CustomPacketPayload {
    /**
     * TYPE gives this payload its own id, which type() returns. This lets the network layer pick
     * this codec rather than the one of the same-shaped CancelCameraExposurePayload.
     */
    public static final Type<PhotographStatusRequestPayload> TYPE =
            new Type<>(Veiled.id("photograph_status_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotographStatusRequestPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.exposureId());
            }, buf -> new PhotographStatusRequestPayload(buf.readUUID(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
