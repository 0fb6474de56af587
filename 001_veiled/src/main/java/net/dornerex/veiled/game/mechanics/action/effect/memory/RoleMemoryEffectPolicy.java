/*
 * Two policies carried by the role memory set and remove requests.
 */
package net.dornerex.veiled.game.mechanics.action.effect.memory;

public enum RoleMemoryEffectPolicy {

	ALWAYS,
	FUNCTIONAL_ONLY
}
