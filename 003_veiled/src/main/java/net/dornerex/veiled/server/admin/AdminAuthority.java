package net.dornerex.veiled.server.admin;

import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Authorizes next-match administration against the context owned by the supplied server. */
public final class AdminAuthority {
    private AdminAuthority() {}

    /**
     * On a hosted server, true only for the online player who owns the hosted context; otherwise
     * defers to the regular administration permission.
     */
    public static boolean mayManageNextAssignments(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // Without a runtime for this server, nobody may manage assignments.
        if (server == null || ServerRuntime.find(server) == null) {
            return false;
        }
        HostedServerContext hosted = HostedServerContexts.get(server);
        if (hosted == null) {
            return VeiledPermissions.canAdminister(source);
        }
        // The console and non-player sources are refused on hosted servers. The player entity must
        // also be the instance currently in the player list, so a stale entity from an earlier
        // connection fails.
        return source.getEntity() instanceof ServerPlayer player
            && server.getPlayerList().getPlayer(player.getUUID()) == player
            && hosted.owner().equals(player.getUUID());
    }
}
