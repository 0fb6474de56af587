/*
 * A postponed death request with the occurrence it came from and the one it falls due at. It is
 * also written to the ledger when added to the schedule.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;

public record ScheduledDeath(UUID commitmentId, PhaseOccurrence due, PhaseOccurrence origin,
                             DeathRequest request)
        implements MatchCommitment, HistoryFact {
}
