/*
 * Grants Veiled administration to command sources with moderator permission level, or else to the
 * player whose profile matches the singleplayer host's profile.
 */
package net.dornerex.veiled.server.runtime;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Closed-world authority checks for Veiled-owned administrative entry points.
 */
public final class VeiledPermissions {
    private VeiledPermissions() {}

    public static boolean canAdminister(CommandSourceStack source) {
        // Moderators pass straight away on any server.
        if (Commands.hasPermission(Commands.LEVEL_MODERATORS).test(source)) return true;
        MinecraftServer server = source.getServer();
        // On a dedicated server, or when there is no server, non-moderators are refused.
        if (server == null || !server.isSingleplayer()) return false;
        ServerPlayer player = source.getPlayer();
        // A source with no player, such as the console, cannot match the host's profile.
        if (player == null) return false;
        GameProfile owner = server.getSingleplayerProfile();
        return owner != null && owner.equals(player.getGameProfile());
    }
}
