/*
 * Checks a roster configuration against a player count and reports problems as Issue codes with
 * string arguments. Cheap checks run first and return early: the count total, instigator presence
 * and unknown role ids. Only when all of them pass does it consult the cached roster analysis,
 * which can add a no-valid-roster issue or one impossible issue per role.
 */
package net.dornerex.veiled.game.role;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.ContentCatalog;

/** Validates configuration consistency without launching an actual match. */
public final class RosterConfigurationValidator {
	private final ContentCatalog content;
	private final RosterAnalysisService analysis;
	
	public RosterConfigurationValidator(ContentCatalog content, RosterPlanner planner) {
		this(content, new RosterAnalysisService(planner));
	}

	public RosterConfigurationValidator(ContentCatalog content, RosterAnalysisService analysis) {
		this.content = content;
		this.analysis = analysis;
	}

	/**
	 * @param impossibleRoles pool members absent from every valid roster
	 * @param guaranteedRoles pool members present in every valid roster
	 */
	public record Result(
			List<Issue> issues,
			Set<String> impossibleRoles,
			Set<String> guaranteedRoles
	) {
		public Result {
			issues = List.copyOf(issues);
			impossibleRoles = Set.copyOf(impossibleRoles);
			guaranteedRoles = Set.copyOf(guaranteedRoles);
		}

		public boolean valid() {
			return issues.isEmpty();
		}
	}


	/** @param arguments arguments for the issue code */
	public record Issue(String code, List<String> arguments) {
		public Issue(String code, String... arguments) {
			this(code, List.of(arguments));
		}
		
		public Issue {
			arguments = List.copyOf(arguments);
		}
	}

	public Result validate(RosterConfiguration configuration, int playerCount) {
		var issues = new ArrayList<Issue>();

		var roles = configuration.possibleRoleIds();
		var counts = configuration.publicCounts();
		if (counts.total() != playerCount) {
			// For example, counts that sum to 8 for 10 players give the arguments "8" and "10".
			issues.add(new Issue("roster.player_count", Integer.toString(counts.total()), Integer.toString(playerCount)));
		}
		if (counts.instigators() == 0) {
			issues.add(new Issue("roster.instigator_required"));
		}
		// Sorted so unknown-role issues are reported in a stable order.
		for (var roleId : roles.stream().sorted().toList()) {
			if (!content.roles().containsKey(roleId)) {
				issues.add(new Issue("roster.unknown_role", roleId));
			}
		}
		// Any basic issue skips the analysis, so the impossible and guaranteed sets come back
		// empty.
		if (!issues.isEmpty()) {
			return new Result(
					issues,
					Set.of(),
					Set.of()
			);
		}

		var analysis = this.analysis.analyze(configuration, playerCount);
		if (!analysis.feasible()) {
			issues.add(new Issue("roster.no_valid_roster"));
			return new Result(
					issues,
					Set.of(),
					Set.of()
			);
		}
		// Impossible roles are reported as issues, so a feasible configuration that contains one
		// still fails valid().
		analysis.impossibleRoles().stream().sorted()
				.forEach(roleId -> issues.add(new Issue("roster.impossible", roleId)));
		return new Result(
				issues,
				analysis.impossibleRoles(),
				analysis.guaranteedRoles()
		);
	}

	public int minimumVillagerBurdenerSlots(RosterConfiguration configuration, int playerCount) {
		// The smallest Villager-plus-Burdener total across the public scenarios, or 0 when there
		// are no scenarios.
		return analysis.publicScenarios(configuration, playerCount).stream()
				.mapToInt(plan -> plan.actualCounts().villagers() + plan.actualCounts().burdeners())
				.min()
				.orElse(0);
	}
}
