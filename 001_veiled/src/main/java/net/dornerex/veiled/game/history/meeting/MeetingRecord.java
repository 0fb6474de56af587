package net.dornerex.veiled.game.history.meeting;

import net.dornerex.veiled.game.history.HistoryFact;

/**
 * One fact per meeting, carrying its round and execution attempt count.
 */
public record MeetingRecord(int round, int executionAttempts) implements HistoryFact {
}
