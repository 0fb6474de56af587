/*
 * Shared helper that registers a role through RoleDefinitions.unmodified, deriving its timing text
 * key from the id and leaving it unscored.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import java.util.List;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinitions;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;

final class SimpleRoleDefinition {
    private SimpleRoleDefinition() {
    }

    /**
     * The timing key is built as role.veiled.<id>.timing, so id forger gives
     * role.veiled.forger.timing. List.of throws on a null ability id, and a call with no ability
     * ids yields an empty list.
     */
    static void register(String id, Team team, RoleArchetype archetype, String... abilities) {
        RoleRegistry.register(RoleDefinitions.unmodified(
                id,
                RoleTextKeys.veiled(id, "role.veiled." + id + ".timing"),
                team,
                archetype,
                List.of(abilities),
                RoleScores.UNSCORED));
    }
}
