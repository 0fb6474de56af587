/*
 * Enum of a voter's effective vote state: pending, no or yes.
 */
package net.dornerex.veiled.game.meeting;

public enum EffectiveVoteState {PENDING, NO, YES}
