/*
 * Records an administrator's accepted decision, reusing the selected-or-passed kind from ability
 * decision records together with the chosen target.
 */
package net.dornerex.veiled.game.history.action;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminDecisionRef;

public record AdminDecisionAccepted(
    AdminActor administrator,
    AdminDecisionRef decision,
    AbilityDecisionRecord.DecisionKind kind,
    AbilityTarget target) implements HistoryFact {}
