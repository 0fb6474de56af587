/*
 * Names the rule, ability and status behind one blocked vote-board qualification.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record QualificationBlockRecord(UUID sourceActor,String sourceRoleId,String ruleId,UUID sourceAbilityInstanceId,String sourceAbilityId, String statusId,int statusAppliedRound) { }
