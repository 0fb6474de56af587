/*
 * Requests storing a value under a target's memory key, tagged with a policy.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

public record RoleMemorySetEffect(
        UUID target,
        MemoryKey<?> key,
        Object value,
        RoleMemoryEffectPolicy policy) {

    public RoleMemorySetEffect {
        // A null value skips the check; a String under a key whose type() is Integer throws
        // IllegalArgumentException.
        if (value != null && !key.type().isInstance(value))
            throw new IllegalArgumentException("Wrong value type for " + key.id());
    }
}
