package net.dornerex.veiled.game.history.meeting;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

/**
 * Names the actor, role, rule, ability and status behind one qualification block.
 */
public record QualificationBlockRecord(
        UUID sourceActor,
        String sourceRoleId,
        String ruleId,
        UUID sourceAbilityInstanceId,
        String sourceAbilityId,
        String statusId,
        int statusAppliedRound
) implements HistoryFact {
}
