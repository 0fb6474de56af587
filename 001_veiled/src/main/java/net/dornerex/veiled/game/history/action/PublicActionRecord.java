/*
 * Records a public use of an ability by an actor on a target, stamped with round and tick.
 */
package net.dornerex.veiled.game.history.action;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

public record PublicActionRecord(
    int round,
    long tick,
    UUID actor,
    String abilityId,
    AbilityTarget target) implements HistoryFact {}
