/*
 * Reasons why a locked vote's base value came out as it did.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

public enum BaseVoteCause {
    SHOWN_NO,
    LIVING_VOTE,
    GHOST_VOTE_SPENT,
    NO_GHOST_VOTES,
    DEVOURED
}
