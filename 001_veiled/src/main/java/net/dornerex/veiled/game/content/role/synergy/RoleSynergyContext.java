/*
 * Bundles content, roster configuration and role rule values for synergy checks; publicRolePool
 * resolves every configured role id through the catalogue anew on each call.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.List;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.session.state.RoleRuleValues;

public record RoleSynergyContext(
        ContentCatalog content,
        RosterConfiguration configuration,
        RoleRuleValues roleRules
) {
    public List<RoleDefinition> publicRolePool() {
        return configuration.possibleRoleIds().stream().map(content::role).toList();
    }
}
