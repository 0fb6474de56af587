/*
 * Carries JPEG bytes for an exposure in a match, capped at MAX_BYTES. The record copies the array
 * when built and again in jpeg(). The codec writes two UUIDs, a VarInt length and the raw bytes,
 * then reads them back in that order.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UploadPhotographPayload(UUID matchId, UUID exposureId,
                                      byte[] jpeg) implements CustomPacketPayload {
    /**
     * 256 * 1024 is 262144 bytes, the same cap as PhotographViewPayload.MAX_BYTES.
     */
    public static final int MAX_BYTES = 256 * 1024;
    public static final Type<UploadPhotographPayload> TYPE =
            new Type<>(Veiled.id("upload_photograph"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UploadPhotographPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                // Thrown before any write, so nothing partial reaches the buffer.
                if (value.jpeg.length > MAX_BYTES) {
                    throw new IllegalArgumentException("Photograph upload is too large");
                }
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.exposureId());
                buf.writeVarInt(value.jpeg.length);
                buf.writeBytes(value.jpeg);
            }, buf -> {
                var matchId = buf.readUUID();
                var exposureId = buf.readUUID();
                var length = buf.readVarInt();
                // Accepts 1 to MAX_BYTES and no more than remain in the buffer. For example, a
                // prefix of 500 with 200 bytes left is rejected before the array is allocated.
                if (length < 1 || length > MAX_BYTES || length > buf.readableBytes()) {
                    throw new IllegalArgumentException("Invalid photograph upload length");
                }
                var jpeg = new byte[length];
                buf.readBytes(jpeg);
                return new UploadPhotographPayload(matchId, exposureId, jpeg);
            });

    public UploadPhotographPayload {
        // The copy keeps the caller's array separate from the record's own bytes.
        jpeg = jpeg.clone();
    }

    @Override
    public byte[] jpeg() {
        return jpeg.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
