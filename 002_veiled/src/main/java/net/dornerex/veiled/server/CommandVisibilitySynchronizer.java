/*
 * Keeps, for each player, a list of fourteen flags saying which administrative command actions
 * their command source can use. It resends the command tree only when that list differs from the
 * one stored last time. synchronize(server) refreshes every online player and then drops stored
 * lists for players who have left. synchronize(player) can also be called alone for one player.
 * snapshot is static and runs under the command-capabilities performance timer.
 */
package net.dornerex.veiled.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Resends the command tree to players whose command capabilities changed. */
final class CommandVisibilitySynchronizer {
    /**
     * Last flag list stored per player UUID, compared on the next pass to decide whether a resend
     * is needed.
     */
    private final Map<UUID, List<Boolean>> snapshots = new HashMap<>();

    static List<Boolean> snapshot(CommandSourceStack source) {
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(
            PerformanceStage.COMMAND_CAPABILITIES)) {
            // Position 0 is the administrator flag, so a non-administrator gets all fourteen
            // positions false.
            if (!CommandAccess.administrator(source)) return Collections.nCopies(14, false);
            GameManager manager = ServerRuntime.find(source.getServer());
            // With no game manager for this server, only the administrator flag is true and every
            // action flag is false.
            if (manager == null) return List.of(true, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
            ServerPlayer player = source.getPlayer();
            AdministrationAvailability availability =
                manager.administrationAvailability(player == null ? null : player.getUUID());
            // Editor and preview actions also require the source entity to be a player, so a
            // console or other non-player source gets them false even when availability allows
            // them.
            boolean playerSource = source.getEntity() instanceof ServerPlayer;
            return List.of(true,
            availability.canStartMatch(),
            availability.canStopMatch(),
            manager.canForceNightProgress(),
            playerSource && availability.canOpenEditor(),
            playerSource && availability.canModifyEditor(),
            playerSource && availability.canInspectEditor(),
            playerSource && availability.canCancelEditor(),
            playerSource && availability.canOpenPreview(),
            playerSource && availability.canExitPreview(),
            availability.canConfigureWaiting(),
            availability.pendingCleanup(),
            manager.canReloadMaps(),
            manager.canDeleteMapNow());
        }
    }

    void synchronize(MinecraftServer server) {
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            synchronize(player);
        }
        // Pruning runs after the loop, so a player who leaves and rejoins has no stored list and
        // is always resent the tree on their first pass.
        snapshots.keySet().retainAll(online);
    }

    void synchronize(ServerPlayer player) {
        List<Boolean> current = snapshot(player.createCommandSourceStack());
        // put returns the previous list, or null for a new player, so a first snapshot never
        // equals it and triggers a send; the new list is stored before the comparison either way.
        if (!current.equals(snapshots.put(player.getUUID(), current)))
            player.level().getServer().getCommands().sendCommands(player);
    }
}
