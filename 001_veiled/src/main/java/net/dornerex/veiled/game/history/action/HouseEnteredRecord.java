/*
 * Records a visitor entering an owner's house, stamped with day round and tick.
 */
package net.dornerex.veiled.game.history.action;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record HouseEnteredRecord(int dayRound, long tick, UUID visitor, UUID owner)
    implements HistoryFact {}
