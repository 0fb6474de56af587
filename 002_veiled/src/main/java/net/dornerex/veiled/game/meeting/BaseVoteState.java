/*
 * Enum of the base vote choices a voter can hold: unlocked, no or yes.
 */
package net.dornerex.veiled.game.meeting;

public enum BaseVoteState {UNLOCKED, NO, YES}
