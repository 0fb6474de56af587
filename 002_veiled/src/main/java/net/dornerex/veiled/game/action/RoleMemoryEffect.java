/*
 * A sealed choice between setting a typed memory value for a target and removing a key; Set's type
 * parameter ties the value to its key.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

public sealed interface RoleMemoryEffect permits RoleMemoryEffect.Set, RoleMemoryEffect.Remove {
    UUID target();

    record Set<T>(UUID target, MemoryKey<T> key, T value) implements RoleMemoryEffect {}

    record Remove(UUID target, MemoryKey<?> key) implements RoleMemoryEffect {}
}
