/*
 * Removes the override for one setting, carrying only its name as a STRING_UTF8 string through a
 * single-field composite codec. The name is sent as is, with no check that such a setting exists.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Removes one game setting override. */
public record ClearGameSettingOverridePayload(String setting) implements CustomPacketPayload {

    public static final Type<ClearGameSettingOverridePayload> TYPE =
        new Type<>(Veiled.id("clear_game_setting"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClearGameSettingOverridePayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            ClearGameSettingOverridePayload::setting,
            ClearGameSettingOverridePayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
