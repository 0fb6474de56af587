/*
 * Records which actor, role, rule, ability and status stopped a nominee from qualifying for the
 * board.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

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
