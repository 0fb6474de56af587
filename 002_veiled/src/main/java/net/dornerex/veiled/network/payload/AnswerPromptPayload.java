/*
 * Answers or skips one prompt: a match id, a prompt id, a skip flag and an ability target, encoded
 * in that order by a composite codec that passes them back to the constructor in the same order.
 * Both UUIDs travel as text through STRING_UTF8 mapped with UUID.fromString and toString, so a
 * malformed id string makes decoding throw from fromString. The target's bytes are laid out by
 * AbilityTargetCodec.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.AbilityTargetCodec;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Answers or skips one prompt of a match. */
public record AnswerPromptPayload(UUID matchId,
                                  UUID promptId,
                                  boolean skipped,
                                  AbilityTargetData target) implements CustomPacketPayload {

    public static final Type<AnswerPromptPayload> TYPE =
        new Type<>(Veiled.id("answer_prompt"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AnswerPromptPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            AnswerPromptPayload::matchId,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            AnswerPromptPayload::promptId,
            ByteBufCodecs.BOOL,
            AnswerPromptPayload::skipped,
            AbilityTargetCodec.CODEC,
            AnswerPromptPayload::target,
            AnswerPromptPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
