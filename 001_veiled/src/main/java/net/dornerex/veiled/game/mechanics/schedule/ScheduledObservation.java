/*
 * An observation held until its morning occurrence and then delivered once under commitmentId.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.Observation;

public record ScheduledObservation(UUID commitmentId, PhaseOccurrence due,
                                   Observation observation) implements MatchCommitment {
}
