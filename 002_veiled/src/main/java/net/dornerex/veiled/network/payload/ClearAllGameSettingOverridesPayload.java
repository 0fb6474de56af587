/*
 * Asks for every game setting override to be cleared and carries no data. StreamCodec.unit writes
 * no bytes and decodes to the single shared instance, so receiving a packet of this type is the
 * whole request.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Clears every game setting override. */
public record ClearAllGameSettingOverridesPayload() implements CustomPacketPayload {

    public static final Type<ClearAllGameSettingOverridesPayload> TYPE =
        new Type<>(Veiled.id("clear_all_game_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClearAllGameSettingOverridesPayload> CODEC =
        StreamCodec.unit(new ClearAllGameSettingOverridesPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
