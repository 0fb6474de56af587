package net.dornerex.veiled.game.meeting;

/**
 * State machine for the joint meeting/open-voting process.
 */
public enum MeetingState {
    POSITIONING,
    /**
     * The only state in which an early-end vote can be called.
     */
    DISCUSSION,
    NOMINATION_PENDING,
    VOTING,
    EXECUTION_POSITIONING,
    EXECUTING,
    FINISHED,
    RETURNING_TO_SEATS
}
