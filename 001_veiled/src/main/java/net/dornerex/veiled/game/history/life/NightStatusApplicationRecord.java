/*
 * Records an actor's ability applying a status, by id, to a target in a round.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record NightStatusApplicationRecord(
    int round,
    long tick,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    UUID target,
    String statusId) implements HistoryFact {}
