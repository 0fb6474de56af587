/*
 * Teams a role can belong to; preflight and synergy rules test GOOD.
 */
package net.dornerex.veiled.game.role;

public enum Team {
	GOOD,
	BAD,
	NEUTRAL
}
