/*
 * Carries a photograph as JPEG bytes with a dimension name, coordinates, yaw, pitch, a phase
 * string and an optional target entity id. The record copies the array when built and on each
 * jpeg() call, and the codec caps the image at MAX_BYTES in both directions. A boolean presence
 * flag precedes the target id, so null survives a round trip.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PhotographViewPayload(UUID matchId, UUID photoId, byte[] jpeg,
                                    String dimension, double x, double y, double z, float yaw, float pitch,
                                    String phase, UUID targetEntityId) implements CustomPacketPayload {
    /**
     * 262144 is 256 * 1024, the same cap as UploadPhotographPayload.MAX_BYTES.
     */
    public static final int MAX_BYTES = 262144;
    public static final Type<PhotographViewPayload> TYPE =
            new Type<>(Veiled.id("photograph_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotographViewPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                // Checked before anything is written, so an oversized photo fails without putting
                // part of the packet into the buffer.
                if (value.jpeg.length > MAX_BYTES) {
                    throw new IllegalArgumentException("Photo is too large");
                }
                buf.writeUUID(value.matchId);
                buf.writeUUID(value.photoId);
                buf.writeVarInt(value.jpeg.length);
                buf.writeBytes(value.jpeg);
                buf.writeUtf(value.dimension, 256);
                buf.writeDouble(value.x);
                buf.writeDouble(value.y);
                buf.writeDouble(value.z);
                buf.writeFloat(value.yaw);
                buf.writeFloat(value.pitch);
                buf.writeUtf(value.phase, 64);
                buf.writeBoolean(value.targetEntityId != null);
                if (value.targetEntityId != null) {
                    buf.writeUUID(value.targetEntityId);
                }
            }, buf -> {
                var matchId = buf.readUUID();
                var photoId = buf.readUUID();
                var length = buf.readVarInt();
                // The length prefix is checked before allocating. A value of 300000 exceeds
                // MAX_BYTES, and any value above the readable bytes is refused, so a bad prefix
                // cannot force a large array or a short read. Zero or negative is rejected too.
                if (length < 1 || length > MAX_BYTES || length > buf.readableBytes()) {
                    throw new IllegalArgumentException("Invalid photo length");
                }
                var jpeg = new byte[length];
                buf.readBytes(jpeg);
                var dimension = buf.readUtf(256);
                var x = buf.readDouble();
                var y = buf.readDouble();
                var z = buf.readDouble();
                var yaw = buf.readFloat();
                var pitch = buf.readFloat();
                var phase = buf.readUtf(64);
                var target = buf.readBoolean() ? buf.readUUID() : null;
                return new PhotographViewPayload(matchId, photoId, jpeg, dimension,
                        x, y, z, yaw, pitch, phase, target);
            });

    public PhotographViewPayload(UUID matchId, UUID photoId, byte[] jpeg) {
        // Zeroes the position and angles and leaves targetEntityId null, which the encoder writes
        // as a false flag with no UUID after it.
        this(matchId, photoId, jpeg, "", 0, 0, 0, 0, 0, "", null);
    }

    public PhotographViewPayload {
        // The copy keeps later changes to the caller's array out of the record. The codec reads
        // the field directly, while jpeg() hands out another copy.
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
