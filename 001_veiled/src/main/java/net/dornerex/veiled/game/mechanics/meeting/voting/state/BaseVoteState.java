/*
 * A voter's base vote during evaluation; UNLOCKED means no vote is locked yet.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

public enum BaseVoteState {UNLOCKED, NO, YES}
