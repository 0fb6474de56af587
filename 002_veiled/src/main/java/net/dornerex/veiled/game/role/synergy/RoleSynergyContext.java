/*
 * Bundles the catalog, roster configuration and rule values that synergy rules are built from; the
 * role rule values may be null.
 */
package net.dornerex.veiled.game.role.synergy;

import java.util.List;

import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterConfiguration;

public record RoleSynergyContext(
	ContentCatalog content,
	RosterConfiguration configuration,
	RoleRuleValues roleRules
) {
	/**
	 * Resolves each configured possible role id through the catalog, in the configuration's
	 * iteration order.
	 */
	public List<RoleDefinition> publicRolePool() {
		return configuration.possibleRoleIds().stream().map(content::role).toList();
	}
}
