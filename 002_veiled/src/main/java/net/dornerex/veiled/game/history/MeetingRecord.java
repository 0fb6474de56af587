/*
 * Counts the execution attempts made in one round's meeting.
 */
package net.dornerex.veiled.game.history;

public record MeetingRecord(int round, int executionAttempts) {
}
