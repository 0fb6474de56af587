/*
 * One step in a vote's history: the state before, the state after and its cause.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

public record VoteStateChange(EffectiveVoteState before, EffectiveVoteState after, VoteChangeCause cause) {}
