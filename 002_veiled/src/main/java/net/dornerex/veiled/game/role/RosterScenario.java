/*
 * Describes one roster outcome: its counts, the modifier role ids chosen, and the role ids that
 * may appear, with both sets copied immutably.
 */
package net.dornerex.veiled.game.role;

import java.util.Set;

public record RosterScenario(
	RosterCounts actualCounts,
	Set<String> selectedModifierRoleIds,
	Set<String> rolesThatCanAppear
) {
	public RosterScenario {
		selectedModifierRoleIds = Set.copyOf(selectedModifierRoleIds);
		rolesThatCanAppear = Set.copyOf(rolesThatCanAppear);
	}

	public boolean canContain(String roleId) {
		return rolesThatCanAppear.contains(roleId);
	}
}
