/*
 * Reports synergy issues either for a configuration, by asking the roster planner which rosters
 * are possible, or for one exact roster, by checking its members directly. Both paths build rules
 * from the same context, add player-count threshold issues and a hunter and snitch interaction
 * check, and return issues sorted by role id and then code so the output is stable. In
 * configuration analysis an issue is GUARANTEED when the affected role can never appear beside a
 * producer and POSSIBLE when it sometimes can. The planner is queried both directly and through
 * the queries object.
 */
package net.dornerex.veiled.game.role.synergy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRoster;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;

public final class RoleSynergyValidator {
	private final RosterPlanner planner;
	private final RoleSynergyQueries queries;

	public RoleSynergyValidator(RosterPlanner planner, RoleSynergyQueries queries) {
		this.planner = planner;
		this.queries = queries;
	}

	public List<RoleSynergyIssue> analyze(RosterConfiguration configuration, int totalPlayers) {
		return analyze(configuration, totalPlayers, null);
	}

	public List<RoleSynergyIssue> analyze(
		RosterConfiguration configuration,
		int totalPlayers,
		RoleRuleValues roleRules
	) {
		// The timer scope closes on every return, including the early empty result.
		try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ROSTER_SYNERGY)) {
			// If no roster can be built at all, nothing is reported.
			if (planner.findAny(configuration, totalPlayers).isEmpty()) return List.of();
			final var context = new RoleSynergyContext(queries.content(), configuration, roleRules);
			final var issues = new ArrayList<RoleSynergyIssue>();
			for (final var rule : RoleSynergyRules.forContext(context)) {
				final var affectedRoleId = rule.affectedRoleId();
				// A role that can never be included cannot be harmed by a missing producer.
				if (planner.findIncluding(configuration, totalPlayers, affectedRoleId).isEmpty()) continue;
				// When every roster containing the affected role also contains some producer, the
				// need is always met and no issue is raised.
				if (!queries.canAppearWithoutAll(configuration, totalPlayers, affectedRoleId, rule.producerRoleIds())) continue;
				final boolean anyCompatible = queries.canAppearWithAny(
					configuration,
					totalPlayers,
					affectedRoleId,
					rule.producerRoleIds()
				);
				// Information and no_other_good findings are reported only when certain; if a
				// producer can ever appear with the role, they are dropped.
				if (rule.kind() == RoleSynergyKind.PREDICTABLE_INFORMATION && anyCompatible) continue;
				if (rule.mechanicId().equals("no_other_good") && anyCompatible) continue;
				issues.add(new RoleSynergyIssue(
					affectedRoleId,
					rule.mechanicId(),
					rule.kind(),
					anyCompatible ? SynergyCertainty.POSSIBLE : SynergyCertainty.GUARANTEED
				));
			}
			// A threshold applies only to a role that some roster can include.
			addThresholds(issues, totalPlayers, roleId -> planner.findIncluding(configuration, totalPlayers, roleId).isPresent());
			addHunterSnitchInteraction(issues, configuration, totalPlayers);
			return sorted(issues);
		}
	}

	/** Evaluates an exact already selected roster without searching for alternatives. */
	public List<RoleSynergyIssue> analyzeSelected(
		RoleRoster roster,
		RosterConfiguration configuration,
		RoleRuleValues roleRules
	) {
		final var context = new RoleSynergyContext(queries.content(), configuration, roleRules);
		final var issues = new ArrayList<RoleSynergyIssue>();
		for (final var rule : RoleSynergyRules.forContext(context)) {
			if (!roster.containsRole(rule.affectedRoleId())) continue;
			// In a fixed roster a rule is met only by a different selected role from its producer
			// set, and an unmet rule is always GUARANTEED.
			final boolean supported = roster.selectedRoles().stream().anyMatch(role ->
				!role.id().equals(rule.affectedRoleId())
					&& rule.producerRoleIds().contains(role.id())
			);
			if (!supported) {
				issues.add(new RoleSynergyIssue(
					rule.affectedRoleId(),
					rule.mechanicId(),
					rule.kind(),
					SynergyCertainty.GUARANTEED
				));
			}
		}
		// Thresholds use the roster size as the player count and test membership directly.
		addThresholds(issues, roster.selectedRoles().size(), roster::containsRole);
		if (roster.containsRole("hunter") && roster.containsRole("snitch")) {
			issues.add(new RoleSynergyIssue(
				"hunter",
				"hunter_snitch",
				RoleSynergyKind.INTERACTION_RISK,
				SynergyCertainty.GUARANTEED,
				List.of("hunter", "snitch")
			));
		}
		return sorted(issues);
	}

	private void addHunterSnitchInteraction(
		List<RoleSynergyIssue> issues,
		RosterConfiguration configuration,
		int totalPlayers
	) {
		if (!configuration.possibleRoleIds().contains("hunter") || !configuration.possibleRoleIds().contains("snitch")) return;
		final var content = queries.content();
		final RoleDefinition hunter = content.roles().get("hunter");
		final RoleDefinition snitch = content.roles().get("snitch");
		if (hunter == null || snitch == null) return;
		// No issue when the two roles can never appear together.
		if (planner.findWithForcedRoles(configuration, totalPlayers, List.of(hunter, snitch)).isEmpty()) return;
		// GUARANTEED when no roster includes hunter without snitch, so any roster with hunter also
		// has snitch.
		final boolean guaranteed = planner.findIncludingExcluding(
			configuration,
			totalPlayers,
			"hunter",
			"snitch"
		).isEmpty();
		issues.add(new RoleSynergyIssue(
			"hunter",
			"hunter_snitch",
			RoleSynergyKind.INTERACTION_RISK,
			guaranteed ? SynergyCertainty.GUARANTEED : SynergyCertainty.POSSIBLE,
			List.of("hunter", "snitch")
		));
	}

	private static void addThresholds(
		List<RoleSynergyIssue> issues,
		int totalPlayers,
		Predicate<String> roleCanAppear
	) {
		for (final var rule : RoleSynergyRules.playerCountRules()) {
			// A threshold is reported only when the player count is below the minimum. At four
			// players scarlet_woman, which needs five, is reported if it can appear, while witch,
			// which needs four, is not.
			if (totalPlayers >= rule.minimumPlayers() || !roleCanAppear.test(rule.roleId())) continue;
			issues.add(new RoleSynergyIssue(
				rule.roleId(),
				rule.mechanicId(),
				RoleSynergyKind.UNUSABLE,
				SynergyCertainty.GUARANTEED,
				List.of(rule.roleId(), Integer.toString(rule.minimumPlayers()))
			));
		}
	}

	private static List<RoleSynergyIssue> sorted(List<RoleSynergyIssue> issues) {
		// Sorting by role id and then code makes the order of issues independent of the order in
		// which rules ran.
		issues.sort(Comparator.comparing(RoleSynergyIssue::roleId).thenComparing(RoleSynergyIssue::code));
		return List.copyOf(issues);
	}
}
