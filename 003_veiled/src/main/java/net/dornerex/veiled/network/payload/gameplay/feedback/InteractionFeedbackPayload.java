/*
 * Sends a translation key and a duration in ticks as feedback, tied to an optional match id.
 */
package net.dornerex.veiled.network.payload.gameplay.feedback;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Standard localised interaction feedback.
 */
public record InteractionFeedbackPayload(
        UUID matchId,
        String translationKey,
        long durationTicks) implements CustomPacketPayload {
    public static final Type<InteractionFeedbackPayload> TYPE =
            new Type<>(Veiled.id("interaction_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InteractionFeedbackPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                // A presence flag comes before the match id so that null can be sent. The reader
                // evaluates the constructor arguments left to right: it reads the flag, then the
                // UUID only if the flag was true, then the key and the duration in the order
                // written.
                buffer.writeBoolean(payload.matchId() != null);
                if (payload.matchId() != null) {
                    buffer.writeUUID(payload.matchId());
                }
                // No length cap is passed, so the buffer's default maximum string length applies
                // on both sides.
                buffer.writeUtf(payload.translationKey());
                buffer.writeVarLong(payload.durationTicks());
            }, buffer -> new InteractionFeedbackPayload(
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readUtf(), buffer.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
