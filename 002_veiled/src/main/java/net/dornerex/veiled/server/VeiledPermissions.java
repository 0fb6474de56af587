package net.dornerex.veiled.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Centralizes permission decisions used by server commands.
 *
 * <p>Besides moderators, the owner of a singleplayer world may also administer.</p>
 */
public final class VeiledPermissions {
    private VeiledPermissions() { }

    /// Returns whether the command source may use Veiled administration commands.
    public static boolean canAdminister(final CommandSourceStack source) {
        // Moderator-level sources pass before any singleplayer check, and this applies on
        // dedicated servers as well.
        if (Commands.hasPermission(Commands.LEVEL_MODERATORS).test(source)) return true;

        final MinecraftServer server = source.getServer();
        if (server == null || !server.isSingleplayer()) return false;

        final ServerPlayer player = source.getPlayer();
        // Sources without a player, such as the console, are refused unless they passed the level
        // check.
        if (player == null) return false;
        final GameProfile owner = server.getSingleplayerProfile();
        return owner != null && owner.equals(player.getGameProfile());
    }
}
