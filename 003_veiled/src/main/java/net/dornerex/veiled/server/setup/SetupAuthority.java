/*
 * Decides setup permissions. In a hosted context only the hosting owner may edit; without one,
 * players and non-player command sources need administrator permission. Every check requires the
 * waiting room to be operational.
 */
package net.dornerex.veiled.server.setup;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Decides who may edit match setup while the waiting room is operational. */
public final class SetupAuthority {
    private SetupAuthority() {}

    public static boolean mayEdit(MinecraftServer server, ServerPlayer actor, boolean waitingOperational) {
        // The identity comparison rejects a player object that is no longer the instance
        // registered in the player list, such as one left over from a previous connection.
        if (actor == null || !waitingOperational
                || server.getPlayerList().getPlayer(actor.getUUID()) != actor) return false;
        HostedServerContext hosted = HostedServerContexts.get(server);
        return hosted == null
                ? VeiledPermissions.canAdminister(actor.createCommandSourceStack())
                : hosted.owner().equals(actor.getUUID());
    }

    public static boolean mayConfigure(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        if (manager == null || !manager.isWaitingOperational()) return false;
        // Player sources go through the same checks as direct edits.
        if (source.getEntity() instanceof ServerPlayer actor) return mayEdit(source.getServer(), actor, true);
        // Non-player sources, such as the console, may configure only outside a hosted context.
        return HostedServerContexts.get(source.getServer()) == null && VeiledPermissions.canAdminister(source);
    }
}
