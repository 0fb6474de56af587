/*
 * When a status is removed; AFTER_ROUNDS is instead counted down each round.
 */
package net.dornerex.veiled.game.status;

public enum StatusExpiry {
  PERMANENT,
  START_OF_MORNING,
  END_OF_DAY,
  AFTER_ROUNDS
}
