/*
 * Carries a match id, a locator bar mode and a map diameter. The compact constructor rejects null
 * ids or modes and any diameter that is not a positive finite number.
 */
package net.dornerex.veiled.network.payload;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.LocatorBarMode;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LocatorPresentationPayload(
    UUID matchId,
    LocatorBarMode mode,
    double mapDiameter
) implements CustomPacketPayload {
    public static final Type<LocatorPresentationPayload> TYPE = new Type<>(Veiled.id("locator_presentation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LocatorPresentationPayload> CODEC =
        StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUUID(value.matchId());
                // The mode is written as its enum ordinal, so reordering the LocatorBarMode
                // constants changes which mode an existing ordinal decodes to.
                buffer.writeEnum(value.mode());
                buffer.writeDouble(value.mapDiameter());
            },
            buffer -> new LocatorPresentationPayload(
                buffer.readUUID(),
                buffer.readEnum(LocatorBarMode.class),
                buffer.readDouble())
        );
    /**
     * The decoder also builds the record through this constructor. A received diameter such as 0.0
     * or NaN therefore makes decoding throw IllegalArgumentException instead of producing a
     * payload.
     */
    public LocatorPresentationPayload {
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(mode);
        // For example, 128.0 passes, while 0.0, -5.0, NaN and both infinities fail, because
        // isFinite is false for NaN and infinities.
        if (!Double.isFinite(mapDiameter) || mapDiameter <= 0.0D) {
            throw new IllegalArgumentException("Invalid map diameter");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
