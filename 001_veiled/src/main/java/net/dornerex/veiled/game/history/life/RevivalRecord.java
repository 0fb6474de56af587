/*
 * Records a source's ability instance reviving a target, stamped with round and tick.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record RevivalRecord(
    int round,
    long tick,
    UUID source,
    UUID abilityInstanceId,
    String abilityId,
    UUID target) implements HistoryFact {}
