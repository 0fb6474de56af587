/*
 * Enum of a player's hand position: down, up or pointing.
 */
package net.dornerex.veiled.game.meeting;

public enum HandState {DOWN, UP, POINTING}
