/*
 * Outcome values stored as the status of an action resolution record.
 */
package net.dornerex.veiled.game.history.action;

public enum ActionResolutionStatus {
  APPLIED,
  NO_EFFECT,
  PASSED,
  INVALIDATED,
  CANCELLED_AT_MATCH_END
}
