/*
 * Possible states of one night decision: not applicable, unresolved, selected or passed.
 */
package net.dornerex.veiled.game.mechanics.action.night;

public enum NightDecisionState {NOT_APPLICABLE, UNRESOLVED, SELECTED, PASSED}
