package net.dornerex.veiled.game.content.role.roster.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraintContext;
import net.dornerex.veiled.game.content.role.transition.AbsentGoodRoleReservations;

/** Validates selected rosters and their player assignments. */
public final class RosterPreflight {
    private RosterPreflight() { }
    /**
     * Collects every error rather than stopping at the first. An empty list means the roster and
     * its assignments are valid.
     */
    public static List<String> validateAssignments(
            RosterConfiguration configuration,
            RoleRoster roster,
            ContentCatalog content,
            List<UUID> participants,
            Map<UUID, String> reservedRoleIds
    ) {
        final var errors = new ArrayList<>(validate(configuration, roster, content));
        final var expected = new HashSet<>(participants);
        if (expected.size() != participants.size()) errors.add("Participant IDs are duplicated.");
        // Set equality reports both missing and extra assignees.
        if (!roster.assignments().keySet().equals(expected)) {
            errors.add("Assignments do not cover exactly the participants.");
        }
        final var assignedRoleCounts = new HashMap<String, Integer>();
        for (final var assignedRole : roster.assignments().values()) {
            // An assigned role must equal the catalog definition, not just share its ID. Rejected
            // roles are not counted, so the count comparison below also fails.
            if (assignedRole == null
                    || !assignedRole.equals(content.roles().get(assignedRole.id()))) {
                errors.add("Invalid assigned role definition.");
            } else {
                assignedRoleCounts.merge(assignedRole.id(), 1, Integer::sum);
            }
        }
        final var selectedRoleCounts = new HashMap<String, Integer>();
        roster.selectedRoles().forEach(role -> selectedRoleCounts.merge(role.id(), 1, Integer::sum));
        // Compared as multisets of role IDs, so the same roles with different multiplicities
        // differ.
        if (!assignedRoleCounts.equals(selectedRoleCounts)) {
            errors.add("Assigned roles differ from selected roster.");
        }
        reservedRoleIds.forEach((playerId, roleId) -> {
            final var assignedRole = roster.assignments().get(playerId);
            if (assignedRole == null || !assignedRole.id().equals(roleId)) {
                errors.add("Reserved role not assigned to " + playerId);
            }
        });
        return List.copyOf(errors);
    }

    public static List<String> validate(
            RosterConfiguration configuration,
            RoleRoster roster,
            ContentCatalog content
    ) {
        final var errors = new ArrayList<String>();
        if (!RoleFamilies.completeValid(roster.selectedRoles())) {
            errors.add("Role family or Twin pairing constraint is not satisfied.");
        }
        final var possibleRoles = configuration.possibleRoleIds();
        final var selected = new HashSet<String>();
        // Starts from the public counts and is rewritten by each roster-changing role.
        var expected = configuration.publicCounts();
        if (expected.total() != roster.actualCounts().total()) {
            errors.add("Public roster count does not match roster size.");
        }
        for (final var role : roster.selectedRoles()) {
            if (!selected.add(role.id()) || !possibleRoles.contains(role.id())
                    || !role.equals(content.roles().get(role.id()))) {
                errors.add("Selected role is duplicated or not in the configured role pool: "
                        + role.id());
            }
        }
        // Modifiers are applied in role-ID order, so the result does not depend on selection
        // order.
        for (final var role : roster.selectedRoles().stream()
                .sorted(Comparator.comparing(RoleDefinition::id))
                .toList()) {
            if (role.rosterModifier().changesRoster()) {
                expected = role.rosterModifier().modify(expected);
            }
        }
        if (!expected.equals(roster.actualCounts())
                || roster.selectedRoles().size() != roster.actualCounts().total()) {
            errors.add("Selected roles do not match the roster counts.");
        }
        for (final var archetype : RoleArchetype.values()) {
            final var archetypeCount = roster.selectedRoles().stream()
                    .filter(role -> role.rosterArchetype() == archetype)
                    .count();
            // Each archetype count must be non-negative and equal the number of selected roles of
            // that archetype.
            if (roster.actualCounts().get(archetype) < 0
                    || archetypeCount != roster.actualCounts().get(archetype)) {
                errors.add("Selected roles do not match " + archetype + " count.");
            }
        }
        final long absentGoodVillagers = possibleRoles.stream()
                .map(content::role)
                .filter(role -> role.team() == Team.GOOD
                        && role.archetype() == RoleArchetype.VILLAGER)
                .filter(role -> !roster.containsRole(role.id()))
                .count();
        // Each Drunk or Mummer needs one absent good Villager. Any Instigator adds two, however
        // many there are. Example: one Drunk with an Instigator needs 3.
        final long drunkClaims = roster.selectedRoles().stream()
                .filter(role -> role.id().equals("drunk")
                        || role.id().equals("mummer"))
                .count();
        final long instigatorClaims = roster.selectedRoles().stream()
                .anyMatch(role -> role.archetype() == RoleArchetype.INSTIGATOR) ? 2L : 0L;
        final long requiredVillagers = drunkClaims + instigatorClaims;
        if (absentGoodVillagers < requiredVillagers) {
            errors.add(
                    "Not enough absent Villager roles for Drunk identity and Instigator safe claims: "
                            + absentGoodVillagers
                            + " available, " + requiredVillagers + " required.");
        }
        // Enough absent Villagers in total does not mean each claim can get its own, so
        // disjointness is checked separately.
        if (!AbsentGoodRoleReservations.feasible(configuration, roster, content)) {
            errors.add("Absent Villager identities cannot be reserved disjointly for apparent roles and safe claims.");
        }
        // Each constraint returns an optional error message.
        for (final var role : roster.selectedRoles()) {
            final var context = new RoleSetupConstraintContext(role, configuration, roster, content);
            for (final var constraint : role.setupConstraints()) {
                constraint.validate(context).ifPresent(errors::add);
            }
        }
        return List.copyOf(errors);
    }
}
