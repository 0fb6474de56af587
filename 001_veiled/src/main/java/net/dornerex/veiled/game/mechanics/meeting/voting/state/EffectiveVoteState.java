/*
 * A vote's counted state after modifiers; PENDING means it is not yet settled.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

public enum EffectiveVoteState {
    PENDING,
    NO,
    YES
}
