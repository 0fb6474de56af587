/*
 * Builds a fixed-order vector of command-capability flags for a command source and resends the
 * server command tree to a player only when that vector differs from the last one stored for them.
 * `snapshot` always yields 26 entries: twelve general checks, then fourteen administration slots.
 * Those slots are all false for non-administrators, a true marker plus thirteen falses when no
 * game manager is found, and otherwise live availability values. `synchronize(MinecraftServer)`
 * runs each online player through `synchronize(ServerPlayer)`, which compares and replaces entries
 * in the shared snapshot map, then prunes absent players.
 */
package net.dornerex.veiled.server.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.admin.AdminAuthority;
import net.dornerex.veiled.server.runtime.AdministrationAvailability;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resends command trees to players whose command capabilities changed.
 */
public final class CommandVisibilitySynchronizer {
    /**
     * Last capability vector seen per player UUID, compared by list equality so any single flipped
     * slot triggers a resend.
     */
    private final Map<UUID, List<Boolean>> snapshots = new HashMap<>();

    /**
     * Returns the current capability vector consumed by command predicates.
     */
    public static List<Boolean> snapshot(CommandSourceStack source) {
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.COMMAND_CAPABILITIES)) {
            boolean administrative = CommandAccess.administrator(source);
            List<Boolean> values = new ArrayList<>();
            values.add(AdminAuthority.mayManageNextAssignments(source));
            values.add(CommandAccess.canEditNextAssignments(source));
            values.add(CommandAccess.canMutateMatch(source));
            values.add(CommandAccess.canSkipPhase(source));
            values.add(CommandAccess.canSkipNightPlayer(source));
            values.add(CommandAccess.canExtendDiscussion(source));
            values.add(CommandAccess.canSetRole(source));
            values.add(CommandAccess.canPauseMatch(source));
            values.add(CommandAccess.canResumeMatch(source));
            values.add(CommandAccess.canReturnPlayer(source));
            values.add(CommandAccess.canTerminateFailedMatch(source));
            values.add(CommandAccess.canCheckMatch(source));
            if (!administrative) {
                // Pads the fourteen administration slots with false so every branch returns the
                // same length and slot positions stay aligned, for example 12 + 14 = 26.
                values.addAll(Collections.nCopies(14, false));
                return List.copyOf(values);
            }
            GameManager manager = ServerRuntime.find(source.getServer());
            if (manager == null) {
                // The first administration slot carries the administrator flag itself; without a
                // manager the other thirteen are false, giving 12 + 1 + 13 = 26.
                values.add(true);
                values.addAll(Collections.nCopies(13, false));
                return List.copyOf(values);
            }
            ServerPlayer playerSource = source.getPlayer();
            // A source without a player passes a null id to the availability lookup.
            AdministrationAvailability availability = manager.setupAccess()
                    .administrationAvailability(playerSource == null ? null : playerSource.getUUID());
            // Editor and preview slots require a player entity, so an administrative non-player
            // source gets false for those six entries.
            boolean player = source.getEntity() instanceof ServerPlayer;
            values.addAll(List.of(true,
                    availability.canStartMatch(),
                    availability.canStopMatch(),
                    manager.matchAdministration().canForceNightProgress(),
                    player && availability.canOpenEditor(),
                    player && availability.canModifyEditor(),
                    player && availability.canInspectEditor(),
                    player && availability.canCancelEditor(),
                    player && availability.canOpenPreview(),
                    player && availability.canExitPreview(),
                    availability.canConfigureWaiting(),
                    availability.pendingCleanup(),
                    manager.mapOperations().canReloadMaps(),
                    manager.mapOperations().canDeleteMapNow()));
            return List.copyOf(values);
        }
    }

    /**
     * Resends commands to every online player whose capability set changed and forgets offline players.
     */
    public void synchronize(MinecraftServer server) {
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            synchronize(player);
        }
        // Drops snapshots of players no longer online, so a rejoining player has no entry and is
        // treated as changed.
        snapshots.keySet().retainAll(online);
    }

    /**
     * Resends commands to one player when their capability set changed.
     */
    public void synchronize(ServerPlayer player) {
        List<Boolean> current = snapshot(player.createCommandSourceStack());
        // The map's put returns the previous vector, or null on first sight, so a newly seen
        // player always differs and gets commands; the stored vector is replaced either way.
        if (!current.equals(snapshots.put(player.getUUID(), current))) {
            player.level().getServer().getCommands().sendCommands(player);
        }
    }
}
