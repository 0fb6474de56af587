/*
 * Names an exposure to cancel by match id and exposure id, encoded as two UUIDs that the decoder
 * reads back in the same order.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CancelCameraExposurePayload(UUID matchId, UUID exposureId) implements CustomPacketPayload {
    public static final Type<CancelCameraExposurePayload> TYPE =
            new Type<>(Veiled.id("cancel_camera_exposure"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelCameraExposurePayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                // Unlike the capture cancel, no requestId or cameraId is sent, so the exposure is
                // given only by this pair of ids.
                buf.writeUUID(value.exposureId());
            }, buf -> new CancelCameraExposurePayload(buf.readUUID(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
