/*
 * Names one game setting whose override should be cleared. The composite codec writes the setting
 * as one length-prefixed UTF-8 string and rebuilds the record through its constructor. Unlike the
 * setting ids inside ApplySetupPayload, this codec sets no 128-character limit of its own.
 */
package net.dornerex.veiled.network.payload.setup.settings;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClearGameSettingOverridePayload(String setting) implements CustomPacketPayload {
    public static final Type<ClearGameSettingOverridePayload> TYPE = new Type<>(Veiled.id("clear_game_setting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearGameSettingOverridePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        ClearGameSettingOverridePayload::setting,
        ClearGameSettingOverridePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
