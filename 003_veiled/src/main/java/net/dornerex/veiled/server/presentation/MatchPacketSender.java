package net.dornerex.veiled.server.presentation;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends one typed payload to a player.
 */
@FunctionalInterface public interface MatchPacketSender {
    /**
     * Sends {@code payload} to {@code player}.
     */
    void send(ServerPlayer player, CustomPacketPayload payload);
}
