/*
 * Records which actor, role, rule, ability and status blocked a nominee from qualifying for the
 * board.
 */
package net.dornerex.veiled.game.meeting;

import java.util.UUID;

public record BoardQualificationBlock(
        UUID sourceActor,
        String sourceRoleId,
        String ruleId,
        UUID sourceAbilityInstanceId,
        String sourceAbilityId,
        String statusId,
        int statusAppliedRound
) {
}
