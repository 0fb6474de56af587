/*
 * The outcome of role allocation: the role each player holds, the roles chosen, and the archetype
 * counts that were actually realised.
 */
package net.dornerex.veiled.game.role;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public record RoleRoster(
        Map<UUID, RoleDefinition> assignments,
        List<RoleDefinition> selectedRoles,
        RosterCounts actualCounts
) {
    /**
     * Compares by id, so any selected role with that id makes this true.
     */
    public boolean containsRole(String roleId) {
        return selectedRoles.stream().anyMatch(role -> role.id().equals(roleId));
    }
}
