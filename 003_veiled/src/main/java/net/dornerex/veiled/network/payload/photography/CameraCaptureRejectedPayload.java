/*
 * Carries the ids of a rejected camera capture and a text message, encoded in a fixed order as
 * three UUIDs followed by a string.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CameraCaptureRejectedPayload(UUID matchId, UUID requestId,
                                           UUID cameraId, String message) implements CustomPacketPayload {
    public static final Type<CameraCaptureRejectedPayload> TYPE =
            new Type<>(Veiled.id("camera_capture_rejected"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraCaptureRejectedPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.requestId());
                buf.writeUUID(value.cameraId());
                // Both sides use a limit of 256 for the message. The library encoder refuses a
                // longer string, and the decoder rejects one that claims more, so callers must
                // keep messages within it.
                buf.writeUtf(value.message(), 256);
            }, buf -> new CameraCaptureRejectedPayload(buf.readUUID(), buf.readUUID(),
                    buf.readUUID(), buf.readUtf(256)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
