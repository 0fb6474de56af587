/*
 * Carries a setting name and an override value as two plain strings, under the "set_game_setting"
 * type id. Both are written as length-prefixed UTF-8 and read back in the same order. The codec
 * does no parsing, so the value is not checked against the setting here.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetGameSettingOverridePayload(String setting, String value) implements CustomPacketPayload {
    public static final Type<SetGameSettingOverridePayload> TYPE = new Type<>(Veiled.id("set_game_setting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGameSettingOverridePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            SetGameSettingOverridePayload::setting,
            ByteBufCodecs.STRING_UTF8,
            SetGameSettingOverridePayload::value,
            SetGameSettingOverridePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
