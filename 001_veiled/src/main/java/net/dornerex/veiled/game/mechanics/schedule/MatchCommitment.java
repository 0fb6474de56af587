/*
 * A pending scheduled item of either permitted kind, with an ID and a due occurrence.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import java.util.UUID;

public sealed interface MatchCommitment permits ScheduledObservation, ScheduledDeath {
    UUID commitmentId();

    PhaseOccurrence due();
}
