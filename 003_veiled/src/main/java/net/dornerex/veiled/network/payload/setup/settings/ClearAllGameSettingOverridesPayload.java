/*
 * Asks for every game-setting override to be cleared at once. The record has no fields, so the
 * unit codec writes zero bytes and decoding yields the single instance built here; the registered
 * type id is the only thing that tells it apart on the wire.
 */
package net.dornerex.veiled.network.payload.setup.settings;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClearAllGameSettingOverridesPayload() implements CustomPacketPayload {
    public static final Type<ClearAllGameSettingOverridesPayload> TYPE = new Type<>(Veiled.id("clear_all_game_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearAllGameSettingOverridesPayload> CODEC = StreamCodec.unit(new ClearAllGameSettingOverridesPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
