package net.dornerex.veiled.game.win;

import java.util.Set;

import net.dornerex.veiled.game.role.RoleEffectDudPolicy;

/**
 * While its predicate matches for the owning role, the win rules with the listed ids are not
 * evaluated.
 */
public record WinSuppressionRule(
		String id, Set<String> suppressedRuleIds, WinRulePredicate predicate,
		RoleEffectDudPolicy dudPolicy
) {
	/**
	 * Defaults to AFFECTED_BY_DUD, so the suppression lapses while its owner holds DUD_ABILITIES.
	 */
	public WinSuppressionRule(String id, Set<String> suppressedRuleIds, WinRulePredicate predicate) {
		this(id, suppressedRuleIds, predicate, RoleEffectDudPolicy.AFFECTED_BY_DUD);
	}

	public WinSuppressionRule {
		// Unmodifiable copy; a null set or id throws.
		suppressedRuleIds = Set.copyOf(suppressedRuleIds);
	}
}
