/*
 * Pairs a game-settings view with a boolean open flag and sends both as one payload. Encoding and
 * decoding of the view are left to GameSettingsViewCodec. The flag follows it as one boolean, and
 * the handler decides what it means.
 */
package net.dornerex.veiled.network.payload.setup.settings;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.GameSettingsViewCodec;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GameSettingsPayload(
    GameSettingsView view,
    boolean open
) implements CustomPacketPayload {
    public static final Type<GameSettingsPayload> TYPE = new Type<>(Veiled.id("game_settings"));
    /**
     * The field order here is the wire order: view first, then the flag. Both ends must use this
     * same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GameSettingsPayload> CODEC = StreamCodec.composite(
        GameSettingsViewCodec.CODEC,
        GameSettingsPayload::view,
        ByteBufCodecs.BOOL,
        GameSettingsPayload::open,
        GameSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
