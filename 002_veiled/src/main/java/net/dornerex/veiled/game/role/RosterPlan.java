/*
 * Holds an immutable copy of the chosen role definitions beside the counts they yield, and looks
 * roles up by id.
 */
package net.dornerex.veiled.game.role;

import java.util.List;

public record RosterPlan(List<RoleDefinition> selectedRoles, RosterCounts actualCounts) {
	public RosterPlan {
		selectedRoles = List.copyOf(selectedRoles);
	}

	public boolean contains(String roleId) {
		return selectedRoles.stream().anyMatch(role -> role.id().equals(roleId));
	}
}
