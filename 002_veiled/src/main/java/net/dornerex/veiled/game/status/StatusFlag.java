/*
 * Effects a status may carry, checked across a player's statuses by hasFlag.
 */
package net.dornerex.veiled.game.status;

public enum StatusFlag {
  POISONED,
  BLOCK_ACTIVE_ABILITIES,
  NIGHT_KILL_IMMUNE,
  DUD_ABILITIES
}
