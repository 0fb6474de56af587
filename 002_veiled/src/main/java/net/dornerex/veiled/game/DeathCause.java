/*
 * Lists the causes of death a match distinguishes.
 */
package net.dornerex.veiled.game;

public enum DeathCause {
	NIGHT_KILL,
	EXECUTION,
	ABILITY
}
