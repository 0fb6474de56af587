/*
 * Tells callers whether an action's result is shown only to its actor or made public.
 */
package net.dornerex.veiled.game.action;

public enum ActionOutcome { ACTOR_ONLY, PUBLIC }
