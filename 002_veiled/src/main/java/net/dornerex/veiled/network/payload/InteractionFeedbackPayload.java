/*
 * Sends a translation key and a duration in ticks, optionally tied to a match id. A hand-written
 * codec lets the match id be null.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InteractionFeedbackPayload(
    UUID matchId,
    String translationKey,
    long durationTicks
) implements CustomPacketPayload {
    public static final Type<InteractionFeedbackPayload> TYPE = new Type<>(Veiled.id("interaction_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InteractionFeedbackPayload> CODEC =
        StreamCodec.of(
            (buffer, payload) -> {
                // A presence flag comes before the UUID, so a null match id costs one byte. The
                // reader checks the same flag before reading a UUID, so the flag must always be
                // written first.
                buffer.writeBoolean(payload.matchId() != null);
                if (payload.matchId() != null) {
                    buffer.writeUUID(payload.matchId());
                }
                buffer.writeUtf(payload.translationKey());
                // The order of the writes is flag, optional UUID, key, then duration as a
                // var-long. It must match the argument order the decoder reads in, left to right.
                buffer.writeVarLong(payload.durationTicks());
            },
            buffer -> new InteractionFeedbackPayload(
                buffer.readBoolean() ? buffer.readUUID() : null,
                buffer.readUtf(),
                buffer.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
