/*
 * A win rule owned by a role; its recipient resolves against that role's team. The short
 * constructor makes it affected by dud abilities.
 */
package net.dornerex.veiled.game.win;

import net.dornerex.veiled.game.role.RoleEffectDudPolicy;

public record RoleWinRule(
		String id, String descriptionTranslationKey, WinPriority priority,
		WinRecipient recipient, WinRulePredicate predicate,
		RoleEffectDudPolicy dudPolicy
) {
	public RoleWinRule(String id, String descriptionTranslationKey, WinPriority priority,
			WinRecipient recipient, WinRulePredicate predicate) {
		this(id, descriptionTranslationKey, priority, recipient, predicate, RoleEffectDudPolicy.AFFECTED_BY_DUD);
	}
}
