/*
 * What a voter shows when locking: NO or YES.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

public enum VoteIntent {NO, YES}
