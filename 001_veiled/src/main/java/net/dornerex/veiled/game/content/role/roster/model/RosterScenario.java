package net.dornerex.veiled.game.content.role.roster.model;

import java.util.Set;

/**
 * A possible roster state: its actual counts, the selected modifier roles and
 * the roles that can appear in it.
 */
public record RosterScenario(
        RosterCounts actualCounts,
        Set<String> selectedModifierRoleIds,
        Set<String> rolesThatCanAppear
) {
    public RosterScenario {
        // Immutable copies. Null sets or elements throw.
        selectedModifierRoleIds = Set.copyOf(selectedModifierRoleIds);
        rolesThatCanAppear = Set.copyOf(rolesThatCanAppear);
    }

    /**
     * Exact id membership only.
     */
    public boolean canContain(String roleId) {
        return rolesThatCanAppear.contains(roleId);
    }
}
