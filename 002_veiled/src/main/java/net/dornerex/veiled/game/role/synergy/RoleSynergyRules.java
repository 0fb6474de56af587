/*
 * Builds the list of synergy rules for a configuration. Each rule names an affected role, a
 * mechanic id, a kind and the producer roles whose presence supplies what the affected role needs.
 * The fixed rules always use the Instigator night-kill set. The remaining producer sets are
 * computed from the configuration's public role pool, so the same affected role can have different
 * producers under different configurations. Player-count thresholds are kept as a separate list.
 */
package net.dornerex.veiled.game.role.synergy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.information.registration.PublicRegistrations;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

/** Roster synergy rules built from role mechanics and capabilities. */
public final class RoleSynergyRules {
	private RoleSynergyRules() {}

	/**
	 * Six fixed rules: four roles are unusable and two are partly impaired when no night-kill
	 * producer is present.
	 */
	public static List<RoleSynergyRule> basic() {
		final var instigatorNightKill = RoleCapabilities.INSTIGATOR_NIGHT_KILL;
		return List.of(
			new RoleSynergyRule("sage", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, instigatorNightKill),
			new RoleSynergyRule("monk", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, instigatorNightKill),
			new RoleSynergyRule("soldier", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, instigatorNightKill),
			new RoleSynergyRule("bodyguard", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, instigatorNightKill),
			new RoleSynergyRule("grandmother", "no_instigator_night_kill", RoleSynergyKind.PARTIALLY_IMPAIRED, instigatorNightKill),
			new RoleSynergyRule("mayor", "no_instigator_night_kill", RoleSynergyKind.PARTIALLY_IMPAIRED, instigatorNightKill)
		);
	}

	public static List<PlayerCountSynergyRule> playerCountRules() {
		return List.of(
			new PlayerCountSynergyRule("scarlet_woman", "minimum_players", 5),
			new PlayerCountSynergyRule("zealot", "minimum_players", 5),
			new PlayerCountSynergyRule("witch", "minimum_players", 4),
			new PlayerCountSynergyRule("innkeeper", "minimum_players", 3),
			new PlayerCountSynergyRule("taster", "minimum_players", 2),
			new PlayerCountSynergyRule("bodyguard", "minimum_players", 2)
		);
	}

	public static List<RoleSynergyRule> forContext(RoleSynergyContext context) {
		final var rules = new java.util.ArrayList<>(basic());
		// The exorcist rule needs role rule values to judge suppressible actions, so it is left
		// out when the context has none.
		if (context.roleRules() != null) {
			rules.add(new RoleSynergyRule(
				"exorcist",
				"no_suppressible_instigator_action",
				RoleSynergyKind.UNUSABLE,
				matching(context, role -> RoleCapabilities.hasSuppressibleNightAction(
					role,
					context.content(),
					context.roleRules()
				))
			));
		}

		rules.add(new RoleSynergyRule(
			"mourner",
			"no_accomplice_execution",
			RoleSynergyKind.UNUSABLE,
			matching(context, role -> role.archetype() == RoleArchetype.ACCOMPLICE)
		));
		// This set can contain farmer or moonchild themselves, and the synergy queries ignore a
		// producer equal to the affected role.
		final var goodRoles = matching(context, role -> role.team() == Team.GOOD);
		for (final var affectedRole : List.of("farmer", "moonchild")) {
			rules.add(new RoleSynergyRule(affectedRole, "no_other_good", RoleSynergyKind.UNUSABLE, goodRoles));
		}

		final var publicPool = context.publicRolePool();
		// A role counts here if any identity it can register as, given the public pool, is a
		// Villager, not only if its own archetype is.
		final var villagerRoles = matching(context, role ->
			PublicRegistrations.possibleRegistrations(role, publicPool).stream()
				.anyMatch(identity -> identity.archetype() == RoleArchetype.VILLAGER)
		);
		for (final var affectedRole : List.of("professor", "virgin")) {
			rules.add(new RoleSynergyRule(
				affectedRole,
				"no_villager_registration",
				RoleSynergyKind.UNUSABLE,
				villagerRoles
			));
		}
		for (final var informationRole : List.of("clockmaker", "investigator", "librarian", "washerwoman")) {
			// Each information role maps to the archetype it reports on, which also names the
			// mechanic; librarian gives no_burdener_information_subject, and clockmaker and
			// investigator fall to Accomplice.
			final var subjectArchetype = switch (informationRole) {
				case "librarian" -> RoleArchetype.BURDENER;
				case "washerwoman" -> RoleArchetype.VILLAGER;
				default -> RoleArchetype.ACCOMPLICE;
			};
			rules.add(new RoleSynergyRule(
				informationRole,
				"no_" + subjectArchetype.name().toLowerCase(java.util.Locale.ROOT) + "_information_subject",
				RoleSynergyKind.PREDICTABLE_INFORMATION,
				matching(context, role ->
					PublicRegistrations.possibleRegistrations(role, publicPool).stream()
						.anyMatch(identity -> identity.archetype() == subjectArchetype)
				)
			));
		}
		return List.copyOf(rules);
	}

	/**
	 * Keeps the ids of public pool roles that satisfy the predicate, as an unmodifiable set.
	 */
	private static Set<String> matching(RoleSynergyContext context, Predicate<RoleDefinition> predicate) {
		return context.publicRolePool().stream()
			.filter(predicate)
			.map(RoleDefinition::id)
			.collect(Collectors.toUnmodifiableSet());
	}
}
