/*
 * Carries a camera's state: its ids, the focal length range and current value, whether a flash and
 * film are installed, a film exposure count and a hand flag. The codec writes all nine components
 * in declaration order and reads them back in the same order, so any change must touch both
 * lambdas. Two shorter constructors derive the later components.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenCameraPayload(UUID matchId, UUID cameraId,
                                double minFocalLength, double maxFocalLength,
                                double focalLengthMm, boolean flashInstalled,
                                int filmExposures, boolean mainHand,
                                boolean filmInstalled) implements CustomPacketPayload {
    public static final Type<OpenCameraPayload> TYPE =
            new Type<>(Veiled.id("open_camera"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCameraPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.cameraId());
                buf.writeDouble(value.minFocalLength());
                buf.writeDouble(value.maxFocalLength());
                buf.writeDouble(value.focalLengthMm());
                buf.writeBoolean(value.flashInstalled());
                // The count goes out as a VarInt, which uses fewer bytes for small values.
                // readVarInt in the decoder must stay in the matching position.
                buf.writeVarInt(value.filmExposures());
                buf.writeBoolean(value.mainHand());
                buf.writeBoolean(value.filmInstalled());
            }, buf -> new OpenCameraPayload(buf.readUUID(), buf.readUUID(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readBoolean(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

    public OpenCameraPayload(UUID matchId, UUID cameraId,
                             double minFocalLength, double maxFocalLength) {
        // Sets the current focal length to the minimum and turns flash off. It also uses zero
        // exposures, sets mainHand to true and filmInstalled to false.
        this(matchId, cameraId, minFocalLength, maxFocalLength, minFocalLength,
                false, 0, true, false);
    }

    public OpenCameraPayload(UUID matchId, UUID cameraId, double minFocalLength,
                             double maxFocalLength, double focalLengthMm,
                             boolean flashInstalled, int filmExposures) {
        this(matchId, cameraId, minFocalLength, maxFocalLength, focalLengthMm,
                flashInstalled, filmExposures, true, filmExposures > 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
