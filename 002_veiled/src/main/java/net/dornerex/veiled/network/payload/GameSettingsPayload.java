/*
 * Sends a game settings view together with an open flag. The composite codec writes the view with
 * GameSettingsViewCodec and then a boolean, and reads them back in that order into the
 * constructor. Decoding a view therefore depends on GameSettingsViewCodec's layout staying
 * identical on both sides.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.GameSettingsViewCodec;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Opens or refreshes the game configuration browser. */
public record GameSettingsPayload(GameSettingsView view,
                                  boolean open) implements CustomPacketPayload {

    public static final Type<GameSettingsPayload> TYPE =
        new Type<>(Veiled.id("game_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GameSettingsPayload> CODEC =
        StreamCodec.composite(
            GameSettingsViewCodec.CODEC,
            GameSettingsPayload::view,
            ByteBufCodecs.BOOL,
            GameSettingsPayload::open,
            GameSettingsPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
