/*
 * Holds a finished roster: each player's UUID mapped to a role, the chosen roles and their counts;
 * containsRole matches exact role ids.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;

public record RoleRoster(
        Map<UUID, RoleDefinition> assignments,
        List<RoleDefinition> selectedRoles,
        RosterCounts actualCounts
) {
    public boolean containsRole(String roleId) {
        return selectedRoles.stream().anyMatch(role -> role.id().equals(roleId));
    }
}
