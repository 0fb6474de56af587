/*
 * Holds the public archetype counts and the role ids that may appear, validated and normalized on
 * construction. Every instance therefore has non-negative counts and a sorted, unmodifiable id set
 * with family ids expanded. withCounts and withPossibleRoleIds build new instances, so their input
 * passes through the same checks.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.definition.RoleFamilies;

public record RosterConfiguration(
        RosterCounts publicCounts,
        Set<String> possibleRoleIds
) {
    public RosterConfiguration {
        Objects.requireNonNull(publicCounts, "publicCounts");
        Objects.requireNonNull(possibleRoleIds, "possibleRoleIds");
        // Neutrals are checked as well, though empty() leaves them at 0 through the four-count
        // constructor.
        if (publicCounts.villagers() < 0 || publicCounts.burdeners() < 0 || publicCounts.accomplices() < 0
                || publicCounts.instigators() < 0 || publicCounts.neutrals() < 0) {
            throw new IllegalArgumentException("Public archetype counts cannot be negative");
        }
        // sorted buffers every element that has passed through peek first, so a null or blank id
        // throws IllegalArgumentException before the sort runs. The LinkedHashSet then keeps the
        // ids in alphabetical order.
        LinkedHashSet<String> normalized = RoleFamilies.expand(possibleRoleIds).stream()
                .peek(id -> {
                    if (id == null || id.isBlank()) {
                        throw new IllegalArgumentException("Role IDs cannot be blank");
                    }
                })
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        possibleRoleIds = Collections.unmodifiableSet(normalized);
    }

    public static RosterConfiguration empty() {
        return new RosterConfiguration(new RosterCounts(0, 0, 0, 0), Set.of());
    }

    public RosterConfiguration withCounts(RosterCounts counts) {
        return new RosterConfiguration(counts, possibleRoleIds);
    }

    public RosterConfiguration withPossibleRoleIds(Set<String> roleIds) {
        return new RosterConfiguration(publicCounts, roleIds);
    }
}
