/*
 * Request to store a value under a key in a target's role memory, checked for type when built.
 */
package net.dornerex.veiled.game.mechanics.action.effect.memory;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;

public record RoleMemorySetEffect(
	UUID target,
	MemoryKey<?> key,
	Object value,
	RoleMemoryEffectPolicy policy) {

	public RoleMemorySetEffect {
		// A null value skips the check; otherwise value must be an instance of the key's type, or
		// construction fails.
		if (value != null && !key.type().isInstance(value)) {
			throw new IllegalArgumentException("Wrong value type for " + key.id());
		}
	}
}
