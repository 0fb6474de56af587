/*
 * Holds a role's id, team and archetype, as stored in the history records.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record RoleSnapshot(String roleId,
                           Team team,
                           RoleArchetype archetype) {
}
