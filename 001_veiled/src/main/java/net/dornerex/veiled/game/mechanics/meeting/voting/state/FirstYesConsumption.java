/*
 * History fact recording that a first-yes rule was used in a given round and nomination.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import net.dornerex.veiled.game.history.HistoryFact;

public record FirstYesConsumption(int round, long nominationId, FirstYesVoteRule rule) implements HistoryFact {}
