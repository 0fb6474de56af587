/*
 * Stages a meeting moves through, from seating to execution and return.
 */
package net.dornerex.veiled.game.mechanics.meeting;

public enum MeetingState {
    POSITIONING,
    DISCUSSION,
    NOMINATION_PENDING,
    VOTING,
    EXECUTION_POSITIONING,
    EXECUTING,
    FINISHED,
    RETURNING_TO_SEATS
}
