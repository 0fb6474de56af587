/*
 * Immutable record of a suppression placed on one player's abilities for a single role generation.
 * The suppression service checks it to block abilities and removes it when its expiry value is
 * passed in.
 */
package net.dornerex.veiled.game.ability;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.status.StatusExpiry;

public record AbilitySuppression(UUID target, int roleGeneration, AbilitySuppressionKind kind,
                                 StatusExpiry expiry, Set<UUID> abilityInstanceIds) {
    /**
     * Convenience form with no instance ids. An empty set means the suppression covers every
     * matching ability of the target.
     */
    public AbilitySuppression(UUID target, int roleGeneration, AbilitySuppressionKind kind, StatusExpiry expiry) {
        this(target, roleGeneration, kind, expiry, Set.of());
    }

    public AbilitySuppression {
        Objects.requireNonNull(target);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(expiry);
        // Copies the ids into an unmodifiable set, so later changes to the caller's set cannot
        // alter the record.
        abilityInstanceIds = Set.copyOf(abilityInstanceIds);
        if (roleGeneration < 0) {
            throw new IllegalArgumentException("Invalid role generation");
        }
        // Round-counted expiry is rejected, since the service removes suppressions only by exact
        // match on an expiry value.
        if (expiry == StatusExpiry.AFTER_ROUNDS) {
            throw new IllegalArgumentException("Suppression requires a boundary expiry or PERMANENT");
        }
    }
}
