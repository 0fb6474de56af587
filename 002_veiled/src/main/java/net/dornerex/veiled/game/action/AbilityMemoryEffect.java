/*
 * A sealed pair of requests that either write or clear a value under a typed memory key for an
 * owner. Each is tagged with the ability instance that produced it. Set ties the value's type to
 * its key's type.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

public sealed interface AbilityMemoryEffect
        permits AbilityMemoryEffect.Set, AbilityMemoryEffect.Remove {
    UUID owner();
    UUID abilityInstanceId();

    record Set<T>(
            UUID owner,
            UUID abilityInstanceId,
            MemoryKey<T> key,
            T value
    ) implements AbilityMemoryEffect {
    }

    record Remove(
            UUID owner,
            UUID abilityInstanceId,
            MemoryKey<?> key
    ) implements AbilityMemoryEffect {
    }
}
