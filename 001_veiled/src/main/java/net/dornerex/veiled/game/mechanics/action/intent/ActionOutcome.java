/*
 * Three outcome kinds for an action.
 */
package net.dornerex.veiled.game.mechanics.action.intent;

public enum ActionOutcome {

	ACTOR_ONLY,
	PUBLIC,
	PENDING
}
