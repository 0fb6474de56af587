package net.dornerex.veiled.game.meeting;

/**
 * Seat-order vote intent captured before final yes-vote resolution.
 */
public enum VoteIntent {
    /**
     * At lock time, a raised hand maps to YES and anything else to NO.
     */
    NO,
    YES
}
