/*
 * Carries a camera capture with match, request and camera ids, a focal length in millimetres and a
 * flash flag, and serializes it through one StreamCodec. The encoder and decoder walk the
 * components in the same order, so adding or reordering a field means changing both lambdas
 * together.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CameraCapturePayload(UUID matchId, UUID requestId, UUID cameraId,
                                   double focalLengthMm, boolean flash) implements CustomPacketPayload {
    public static final Type<CameraCapturePayload> TYPE =
            new Type<>(Veiled.id("camera_capture"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraCapturePayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.requestId());
                buf.writeUUID(value.cameraId());
                buf.writeDouble(value.focalLengthMm());
                buf.writeBoolean(value.flash());
            }, buf -> new CameraCapturePayload(buf.readUUID(), buf.readUUID(),
                    buf.readUUID(), buf.readDouble(), buf.readBoolean()));

    /**
     * This form generates a fresh random requestId, so every capture built this way gets its own
     * id. Only matchId, cameraId and the lens settings come from the caller.
     */
    public CameraCapturePayload(UUID matchId, UUID cameraId,
                                double focalLengthMm, boolean flash) {
        this(matchId, UUID.randomUUID(), cameraId, focalLengthMm, flash);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
