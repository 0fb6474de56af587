/*
 * Computes a target spec for each use from the session context. excludingRoleMemory wraps a fixed
 * spec so that the player stored under a role memory key, when present, is added to the spec's
 * existing exclusions.
 */
package net.dornerex.veiled.game.ability;

import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

@FunctionalInterface
public interface TargetSpecResolver {
    TargetSpec resolve(TargetSpecContext context);

    static TargetSpecResolver excludingRoleMemory(TargetSpec spec, MemoryKey<UUID> key) {
        return context -> {
            Optional<UUID> previous = context.actor().role().memory().get(key);
            HashSet<UUID> excluded = new HashSet<>(spec.excludedPlayers());
            previous.ifPresent(excluded::add);
            return spec.withExcludedPlayers(excluded);
        };
    }
}
