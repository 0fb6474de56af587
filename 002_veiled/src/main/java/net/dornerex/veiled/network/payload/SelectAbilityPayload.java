/*
 * Carries a match id, an ability instance id and an AbilityTargetData under the "select_ability"
 * type id. Both UUIDs travel as UTF-8 strings rather than as raw 128-bit values, and
 * AbilityTargetCodec.CODEC handles the target.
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

public record SelectAbilityPayload(
        UUID matchId,
        UUID abilityInstance,
        AbilityTargetData target
) implements CustomPacketPayload {
    public static final Type<SelectAbilityPayload> TYPE = new Type<>(Veiled.id("select_ability"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectAbilityPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            SelectAbilityPayload::matchId,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            SelectAbilityPayload::abilityInstance,
            AbilityTargetCodec.CODEC,
            SelectAbilityPayload::target,
            SelectAbilityPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
