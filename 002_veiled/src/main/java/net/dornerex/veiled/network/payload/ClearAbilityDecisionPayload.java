/*
 * Clears the decision for one ability instance within a match, carrying two UUIDs in the order
 * matchId then abilityInstance. Each id travels as text and is parsed back with UUID.fromString,
 * so malformed text fails decoding. Because both fields share one codec type, the order of the
 * pairs in the composite codec is the only thing that keeps the two ids from being swapped.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Clears the decision for one ability instance. */
public record ClearAbilityDecisionPayload(UUID matchId,
                                          UUID abilityInstance) implements CustomPacketPayload {

    public static final Type<ClearAbilityDecisionPayload> TYPE =
        new Type<>(Veiled.id("clear_ability_decision"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClearAbilityDecisionPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            ClearAbilityDecisionPayload::matchId,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            ClearAbilityDecisionPayload::abilityInstance,
            ClearAbilityDecisionPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
