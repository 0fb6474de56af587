/*
 * Asks to select the ability named by an action handle for one round of a match, together with a
 * target, sent as a custom payload behind a sequencing header.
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

/** Request to select an ability with a target for a round. */
public record SelectAbilityPayload(GameplayRequestHeader header, UUID matchId, int round, UUID actionHandle,
        AbilityTargetData target) implements CustomPacketPayload {
    public static final Type<SelectAbilityPayload> TYPE = new Type<>(Veiled.id("select_ability"));
    /**
     * Wire order is header, match id as text, round as a VarInt, action handle as text, then the
     * target through AbilityTargetCodec; moving a field breaks decoding on the other side, and a
     * malformed id string throws from UUID.fromString.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectAbilityPayload> CODEC = StreamCodec.composite(
            GameplayRequestHeader.CODEC, SelectAbilityPayload::header,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), SelectAbilityPayload::matchId,
            ByteBufCodecs.VAR_INT, SelectAbilityPayload::round,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), SelectAbilityPayload::actionHandle,
            AbilityTargetCodec.CODEC, SelectAbilityPayload::target,
            SelectAbilityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
