/*
 * Coordinates shutdown of roster persistence and the known-player directory. `begin` starts both
 * closes once and combines them into one future. `finish` waits on that future under the given
 * deadline. It reports the storage as retained while either close is unfinished, and otherwise
 * runs both finish steps and reports it as settled. `poll` is a non-waiting check that builds a
 * deadline from the current `nanoTime`.
 */
package net.dornerex.veiled.server.setup;

import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.minecraft.server.MinecraftServer;

/** Reports settlement only after roster and known-player closes finish. */
public final class RosterStorageShutdown {
    private final MinecraftServer server;
    private final LobbyRosterPersistence roster;
    private final KnownPlayerDirectory knownPlayers;
    private CompletableFuture<Void> drained;

    public RosterStorageShutdown(MinecraftServer server, LobbyRosterPersistence roster, KnownPlayerDirectory knownPlayers) {
        this.server = server;
        this.roster = roster;
        this.knownPlayers = knownPlayers;
    }

    public void begin() {
        if (drained == null) {
            drained = CompletableFuture.allOf(knownPlayers.beginClose(), roster.beginClose());
        }
    }

    public boolean poll() {
        return finish(new ShutdownDeadline(System.nanoTime(), System::nanoTime)).isSettled();
    }

    public DrainOutcome finish(ShutdownDeadline deadline) {
        // Makes `finish` usable without a prior `begin`; repeated calls reuse the same combined
        // future.
        begin();
        if (!deadline.await(server, drained::isDone)) {
            return DrainOutcome.retained("roster storage", "Roster or known-player writes still own storage");
        }
        try {
            knownPlayers.finishClose();
        } finally {
            roster.finishClose();
        }
        return DrainOutcome.settled("roster storage");
    }
}
