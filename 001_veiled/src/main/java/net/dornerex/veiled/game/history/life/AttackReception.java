/*
 * Records an attack of a given kind that a recipient received from a source's ability, linked to
 * its execution.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

public record AttackReception(
    int round,
    UUID source,
    UUID recipient,
    String abilityId,
    AttackKind kind,
    ActionExecutionId executionId) implements HistoryFact {}
