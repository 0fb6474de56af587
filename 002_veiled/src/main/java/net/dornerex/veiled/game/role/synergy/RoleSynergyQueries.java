/*
 * Answers feasibility questions about a configuration by asking the roster planner whether a
 * roster exists under forced or forbidden roles. The synergy validator uses the two queries as a
 * pair, one to learn whether an affected role can appear without every producer and one to learn
 * whether it can appear beside at least one producer.
 */
package net.dornerex.veiled.game.role.synergy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;

public final class RoleSynergyQueries {
	private final ContentCatalog content;
	private final RosterPlanner planner;

	public RoleSynergyQueries(ContentCatalog content, RosterPlanner planner) {
		this.content = content;
		this.planner = planner;
	}

	public ContentCatalog content() {
		return content;
	}

	public boolean canAppearWithAny(
		RosterConfiguration configuration,
		int totalPlayers,
		String affectedRoleId,
		Set<String> producerRoleIds
	) {
		final RoleDefinition affected = content.roles().get(affectedRoleId);
		if (affected == null || !configuration.possibleRoleIds().contains(affectedRoleId)) return false;
		// Producers are tried in sorted order and the search stops at the first roster found. A
		// producer with the affected role's own id is skipped, so a role never counts as its own
		// producer.
		return producerRoleIds.stream().sorted().anyMatch(producerId -> {
			if (producerId.equals(affectedRoleId) || !configuration.possibleRoleIds().contains(producerId)) return false;
			final RoleDefinition producer = content.roles().get(producerId);
			return producer != null && planner.findWithForcedRoles(configuration, totalPlayers, List.of(affected, producer)).isPresent();
		});
	}

	public boolean canAppearWithoutAll(
		RosterConfiguration configuration,
		int totalPlayers,
		String affectedRoleId,
		Set<String> producerRoleIds
	) {
		// With no players there is no roster, so the answer is false without asking the planner.
		if (totalPlayers < 1) return false;
		final var forbidden = new HashSet<>(producerRoleIds);
		// Producer sets can include the affected role itself, for example a GOOD role in the set
		// of GOOD roles, and it must not be forbidden while it is required.
		forbidden.remove(affectedRoleId);
		return planner.findConstrained(
			configuration,
			totalPlayers,
			Set.of(affectedRoleId),
			forbidden
		).isPresent();
	}
}
