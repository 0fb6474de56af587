/*
 * A sampled roster: the selected roles, copied into an unmodifiable list that rejects null
 * entries, and their counts; contains matches exact ids.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import java.util.List;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;

public record RosterPlan(
        List<RoleDefinition> selectedRoles,
        RosterCounts actualCounts
) {
    public RosterPlan {
        selectedRoles = List.copyOf(selectedRoles);
    }

    public boolean contains(String roleId) {
        return selectedRoles.stream().anyMatch(role -> role.id().equals(roleId));
    }
}
