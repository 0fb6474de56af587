/*
 * Carries an answer to one prompt, named by match and prompt ids, as a custom payload holding a
 * skip flag and an ability target behind a sequencing header.
 */
package net.dornerex.veiled.network.payload.gameplay.action;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.gameplay.AbilityTargetCodec;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Answer to a prompt, either skipped or carrying a target. */
public record AnswerPromptPayload(GameplayRequestHeader header, UUID matchId, UUID promptId, boolean skipped,
        AbilityTargetData target) implements CustomPacketPayload {
    public static final Type<AnswerPromptPayload> TYPE = new Type<>(Veiled.id("answer_prompt"));
    /**
     * Fields go on the wire in the listed order, header first; the ids travel as UTF-8 text and
     * are parsed back with UUID.fromString, which throws on malformed text, and the target is
     * written whether or not skipped is set.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnswerPromptPayload> CODEC = StreamCodec.composite(
            GameplayRequestHeader.CODEC, AnswerPromptPayload::header,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), AnswerPromptPayload::matchId,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), AnswerPromptPayload::promptId,
            ByteBufCodecs.BOOL, AnswerPromptPayload::skipped, AbilityTargetCodec.CODEC, AnswerPromptPayload::target,
            AnswerPromptPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
