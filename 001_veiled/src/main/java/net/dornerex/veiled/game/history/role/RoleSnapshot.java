/*
 * Ledger fact holding a role's id, team and archetype as plain values, so history keeps the role
 * as it was.
 */
package net.dornerex.veiled.game.history.role;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;

public record RoleSnapshot(
        String roleId,
        Team team,
        RoleArchetype archetype) implements HistoryFact {}
