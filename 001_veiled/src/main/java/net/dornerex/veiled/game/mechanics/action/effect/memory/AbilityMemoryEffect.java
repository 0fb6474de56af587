/*
 * Effects on the memory of one ability instance, each naming its owner and instance id; Set stores
 * a typed value under a key and Remove drops a key.
 */
package net.dornerex.veiled.game.mechanics.action.effect.memory;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;

public sealed interface AbilityMemoryEffect permits AbilityMemoryEffect.Set, AbilityMemoryEffect.Remove {

	UUID owner();

	UUID abilityInstanceId();

	record Set<T>(UUID owner, UUID abilityInstanceId, MemoryKey<T> key, T value)
		implements AbilityMemoryEffect {}

	record Remove(UUID owner, UUID abilityInstanceId, MemoryKey<?> key)
		implements AbilityMemoryEffect {}
}
