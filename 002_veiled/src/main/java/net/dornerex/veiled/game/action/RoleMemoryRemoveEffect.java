/*
 * Requests removing one memory key from a target, tagged with a role-memory policy.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

public record RoleMemoryRemoveEffect(
        UUID target,
        MemoryKey<?> key,
        RoleMemoryEffectPolicy policy) {
}
