/*
 * Set or remove requests for one key in a target's role memory, with target exposed on the sealed
 * interface so both cases can be routed alike.
 */
package net.dornerex.veiled.game.mechanics.action.effect.memory;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;

public sealed interface RoleMemoryEffect permits RoleMemoryEffect.Set, RoleMemoryEffect.Remove {

	UUID target();

	record Set<T>(UUID target, MemoryKey<T> key, T value) implements RoleMemoryEffect {}

	record Remove(UUID target, MemoryKey<?> key) implements RoleMemoryEffect {}
}
