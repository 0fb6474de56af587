/*
 * Two states; a player moves between them only through markDead and revive.
 */
package net.dornerex.veiled.game.participant.player;

public enum LifeState {
	ALIVE,
	DEAD
}
