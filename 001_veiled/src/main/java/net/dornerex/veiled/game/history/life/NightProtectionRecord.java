/*
 * Records a night protection cast by an actor's ability instance on a target, with the lethal
 * attack scope it covers.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;

public record NightProtectionRecord(
    int round,
    long tick,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    UUID target,
    LethalAttackScope scope) implements HistoryFact {}
