/*
 * Answers two capability questions used when synergy rules pick producer roles. One is a fixed id
 * set of roles counted as able to produce an Instigator night kill. The other asks whether an
 * Instigator has a night action that can be suppressed, which depends on its abilities in the
 * catalog and, for one role, on a configured rule value.
 */
package net.dornerex.veiled.game.role.synergy;

import java.util.Set;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;

/** Shared role capability queries used by synergy validation. */
public final class RoleCapabilities {
	private RoleCapabilities() {}

	/** Builtin roles that can produce an Instigator night kill. */
	public static final Set<String> INSTIGATOR_NIGHT_KILL = Set.of(
		"imp", "hydra", "shabaloth", "po", "greater_imp", "fang_gu", "hitman", "hunter", "scythe", "adder"
	);

	public static boolean canProduceInstigatorNightKill(String roleId) {
		return INSTIGATOR_NIGHT_KILL.contains(roleId);
	}

	public static boolean hasSuppressibleNightAction(
		RoleDefinition role,
		ContentCatalog content,
		RoleRuleValues rules
	) {
		// Only Instigators qualify, so every other archetype returns false before any ability is
		// looked up.
		if (role.archetype() != RoleArchetype.INSTIGATOR) return false;
		// With the infection interval set to zero this role is treated as having no suppressible
		// action, even if one of its abilities is an active night ability.
		if (
			role.id().equals("plaguebearer")
				&& rules.get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL).intValue() == 0
		) {
			return false;
		}
		return role.abilityIds().stream()
			.map(content::ability)
			.anyMatch(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT);
	}
}
