/*
 * Carries an exposure id with the match, request and camera ids and a focal length, written as
 * four UUIDs and a double and read back in that order. Two shorter constructors fill in the
 * remaining components by chaining down to the canonical one.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CameraExposurePayload(UUID matchId, UUID requestId, UUID cameraId,
                                    UUID exposureId, double focalLengthMm) implements CustomPacketPayload {
    public static final Type<CameraExposurePayload> TYPE =
            new Type<>(Veiled.id("camera_exposure"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraExposurePayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.requestId());
                buf.writeUUID(value.cameraId());
                buf.writeUUID(value.exposureId());
                buf.writeDouble(value.focalLengthMm());
            }, buf -> new CameraExposurePayload(buf.readUUID(), buf.readUUID(),
                    buf.readUUID(), buf.readUUID(), buf.readDouble()));

    public CameraExposurePayload(UUID matchId, UUID exposureId, double focalLengthMm) {
        // Puts new UUID(0, 0) in both requestId and cameraId. Only matchId, exposureId and the
        // focal length come from the caller.
        this(matchId, new UUID(0, 0), new UUID(0, 0), exposureId, focalLengthMm);
    }

    public CameraExposurePayload(UUID matchId, UUID exposureId) {
        // Chains to the three-argument form with focalLengthMm set to 28.0, so requestId and
        // cameraId again end up as new UUID(0, 0).
        this(matchId, exposureId, 28.0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
