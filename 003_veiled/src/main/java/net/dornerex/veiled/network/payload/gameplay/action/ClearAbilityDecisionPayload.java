/*
 * Asks to clear the ability decision named by an action handle within one round of a match, sent
 * as a custom payload behind a sequencing header.
 */
package net.dornerex.veiled.network.payload.gameplay.action;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Request to clear an ability decision for a round. */
public record ClearAbilityDecisionPayload(GameplayRequestHeader header, UUID matchId, int round, UUID actionHandle)
        implements CustomPacketPayload {
    public static final Type<ClearAbilityDecisionPayload> TYPE = new Type<>(Veiled.id("clear_ability_decision"));
    /**
     * Wire order is header, match id as UTF-8 text, round as a VarInt, then the action handle as
     * text; the reading side must follow the same order, and a malformed id string makes
     * UUID.fromString throw during decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearAbilityDecisionPayload> CODEC = StreamCodec
            .composite(GameplayRequestHeader.CODEC, ClearAbilityDecisionPayload::header,
                    ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
                    ClearAbilityDecisionPayload::matchId, ByteBufCodecs.VAR_INT, ClearAbilityDecisionPayload::round,
                    ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
                    ClearAbilityDecisionPayload::actionHandle, ClearAbilityDecisionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
