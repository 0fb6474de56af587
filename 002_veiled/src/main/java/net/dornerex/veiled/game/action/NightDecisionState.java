/*
 * States of a participant's night decision; NOT_APPLICABLE applies when the participant has none.
 */
package net.dornerex.veiled.game.action;

public enum NightDecisionState {
    NOT_APPLICABLE, UNRESOLVED, SELECTED, PASSED
}
