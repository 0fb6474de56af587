/*
 * Answers whether a roster configuration and player count can produce a legal roster with or
 * without particular role combinations, by handing each search to the RosterPlanner. Each query
 * returns only whether the planner found a result; the roster it found is discarded.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;

/**
 * Roster-aware queries over arbitrary concrete producer combinations.
 */
public final class RoleSynergyQueries {
    private final ContentCatalog content;
    private final RosterPlanner planner;

    public RoleSynergyQueries(final ContentCatalog content, final RosterPlanner planner) {
        this.content = content;
        this.planner = planner;
    }

    public ContentCatalog content() {
        return content;
    }

    public boolean canAppearWithAny(
            final RosterConfiguration configuration,
            final int playerCount,
            final String affectedRole,
            final Set<String> producerRoles
    ) {
        // A role that is unknown or outside the configured pool cannot appear, so the answer is
        // false before any search.
        final RoleDefinition affected = content.roles().get(affectedRole);
        if (affected == null || !configuration.possibleRoleIds().contains(affectedRole)) {
            return false;
        }
        // Producers are tried in sorted order, skipping the affected role itself and any role not
        // in the pool; the first producer for which the planner finds a roster forcing both roles
        // returns true.
        for (final String producerId : producerRoles.stream().sorted().toList()) {
            if (producerId.equals(affectedRole) || !configuration.possibleRoleIds().contains(producerId)) {
                continue;
            }
            final RoleDefinition producer = content.roles().get(producerId);
            if (producer != null && planner.findWithForcedRoles(configuration, playerCount, List.of(affected, producer)).isPresent()) {
                return true;
            }
        }
        return false;
    }

    public boolean canAppearWithoutAll(
            final RosterConfiguration configuration,
            final int playerCount,
            final String affectedRole,
            final Set<String> producerRoles
    ) {
        // With no seats the affected role cannot be placed at all.
        if (playerCount < 1) {
            return false;
        }
        final Set<String> excluded = new HashSet<>(producerRoles);
        // The affected role is removed from the exclusions so it is never both required and
        // forbidden.
        excluded.remove(affectedRole);
        return planner.findConstrained(configuration, playerCount, Set.of(affectedRole), excluded).isPresent();
    }

    public boolean canHaveDistinctSubjects(
            final RosterConfiguration configuration,
            final int playerCount,
            final String affectedRole,
            final List<Predicate<RoleDefinition>> subjects
    ) {
        // The affected role and each subject predicate need separate seats, so three subjects need
        // at least four players.
        if (!configuration.possibleRoleIds().contains(affectedRole) || subjects.size() + 1 > playerCount) {
            return false;
        }
        final List<Predicate<RoleDefinition>> constraints = new ArrayList<>();
        constraints.add(role -> role.id().equals(affectedRole));
        constraints.addAll(subjects);
        // Pad the remaining seats with unconstrained roles
        while (constraints.size() < playerCount) {
            constraints.add(role -> true);
        }
        // Each predicate stands for one seat: two subjects with five players give the owner
        // predicate, two subject predicates and two that accept any role.
        return planner.findMatching(configuration, constraints).isPresent();
    }
}
