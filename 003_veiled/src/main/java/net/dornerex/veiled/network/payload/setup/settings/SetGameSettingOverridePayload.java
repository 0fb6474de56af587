/*
 * Asks for one game setting to be overridden with a string value, and both strings travel as raw
 * text. Checking that the value suits the setting happens on the receiving side, since this codec
 * only moves the two strings.
 */
package net.dornerex.veiled.network.payload.setup.settings;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetGameSettingOverridePayload(
    String setting,
    String value
) implements CustomPacketPayload {
    public static final Type<SetGameSettingOverridePayload> TYPE = new Type<>(Veiled.id("set_game_setting"));
    /**
     * The setting is written first and the value second, each as a length-prefixed UTF-8 string
     * with no 128/256 caps like those in ApplySetupPayload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGameSettingOverridePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        SetGameSettingOverridePayload::setting,
        ByteBufCodecs.STRING_UTF8,
        SetGameSettingOverridePayload::value,
        SetGameSettingOverridePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
