/*
 * Carries two lobby-setup flags: whether setup access is allowed and whether the inventory is
 * restricted.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbySetupAccessPayload(boolean allowed, boolean inventoryRestricted) implements CustomPacketPayload {
    public static final Type<LobbySetupAccessPayload> TYPE = new Type<>(Veiled.id("lobby_setup_access"));
    /**
     * The composite codec writes each flag as one byte, allowed first. If the two codec entries
     * were swapped, the flags would be swapped on decode without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbySetupAccessPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL,
        LobbySetupAccessPayload::allowed,
        ByteBufCodecs.BOOL,
        LobbySetupAccessPayload::inventoryRestricted,
        LobbySetupAccessPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
