/*
 * Asks to pass on the ability named by an action handle for one round of a match, sent as a custom
 * payload behind a sequencing header.
 */
package net.dornerex.veiled.network.payload.gameplay.action;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Request to pass on an ability for a round. */
public record PassAbilityPayload(GameplayRequestHeader header, UUID matchId, int round, UUID actionHandle)
        implements CustomPacketPayload {
    public static final Type<PassAbilityPayload> TYPE = new Type<>(Veiled.id("pass_ability"));
    /**
     * Same field codecs in the same order as ClearAbilityDecisionPayload, under its own type id;
     * ids travel as UTF-8 text and a malformed one makes UUID.fromString throw while decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PassAbilityPayload> CODEC = StreamCodec.composite(
            GameplayRequestHeader.CODEC, PassAbilityPayload::header,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), PassAbilityPayload::matchId,
            ByteBufCodecs.VAR_INT, PassAbilityPayload::round,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), PassAbilityPayload::actionHandle,
            PassAbilityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
