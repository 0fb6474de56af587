/*
 * Checks a selected roster against its configuration and the content catalog, and gathers a
 * readable message for each failed check instead of stopping at the first. It compares the total
 * head count, each role's identity and pool membership, the counts after roster modifiers and per
 * archetype, the supply of absent Villagers, and each role's own setup constraints. It returns an
 * immutable list, and an empty list means every check passed.
 */
package net.dornerex.veiled.game.role;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.ContentCatalog;

/** Validates generation invariants of a selected roster. */
public final class RosterPreflight {
	private RosterPreflight() {}

	public static List<String> validate(
		RosterConfiguration configuration,
		RoleRoster roster,
		ContentCatalog content
	) {
		final var errors = new ArrayList<String>();
		final var possible = configuration.possibleRoleIds();
		final var seen = new HashSet<String>();
		// Starts from the public counts and is reassigned below as modifiers are applied.
		var counts = configuration.publicCounts();
		if (counts.total() != roster.actualCounts().total()) errors.add("Public roster count does not match roster size.");

		for (final var role : roster.selectedRoles()) {
			// Flags a role whose id repeats, whose id is outside the configured pool, or whose
			// definition differs from the catalog entry for that id, including when the catalog
			// has no entry.
			if (!seen.add(role.id()) || !possible.contains(role.id()) || !role.equals(content.roles().get(role.id()))) {
				errors.add("Selected role is duplicated or not in the configured role pool: " + role.id());
			}
		}

		// Modifiers are applied in id order so the resulting counts are the same however the
		// roster happens to list its roles.
		for (final var role : roster.selectedRoles().stream().sorted(Comparator.comparing(RoleDefinition::id)).toList()) {
			if (role.rosterModifier().changesRoster()) counts = role.rosterModifier().modify(counts);
		}
		// The roster must match the modified counts, and its role list must also be exactly as
		// long as the counted total.
		if (!counts.equals(roster.actualCounts()) || roster.selectedRoles().size() != roster.actualCounts().total()) {
			errors.add("Selected roles do not match the roster counts.");
		}
		for (final var archetype : RoleArchetype.values()) {
			final long selected = roster.selectedRoles().stream().filter(role -> role.archetype() == archetype).count();
			// A negative count for an archetype is an error even when no role of that archetype
			// was selected.
			if (roster.actualCounts().get(archetype) < 0 || selected != roster.actualCounts().get(archetype)) {
				errors.add("Selected roles do not match " + archetype + " count.");
			}
		}
		// Counts GOOD Villager roles in the pool that are not in the roster, which are the
		// identities left for claims.
		final long villagers = possible.stream()
			.map(content::role)
			.filter(role -> role.team() == Team.GOOD && role.archetype() == RoleArchetype.VILLAGER)
			.filter(role -> !roster.containsRole(role.id()))
			.count();
		final long drunkClaims = roster.selectedRoles().stream().filter(role -> role.id().equals("drunk")).count();
		// Any Instigator at all needs two claims, however many are selected; with one Drunk as
		// well, three absent Villagers are required.
		final long instigatorClaims = roster.selectedRoles().stream().anyMatch(role -> role.archetype() == RoleArchetype.INSTIGATOR) ? 2L : 0L;
		final long requiredVillagers = drunkClaims + instigatorClaims;
		if (villagers < requiredVillagers) {
			errors.add("Not enough absent Villager roles for Drunk identity and Instigator safe claims: " + villagers + " available, " + requiredVillagers + " required.");
		}
		for (final var role : roster.selectedRoles()) {
			// Each role's constraints see the whole roster, configuration and catalog, and each
			// failure they report becomes one more error.
			final var context = new RoleSetupConstraintContext(role, configuration, roster, content);
			for (final var constraint : role.setupConstraints()) constraint.validate(context).ifPresent(errors::add);
		}
		return List.copyOf(errors);
	}
}
