/*
 * Role-held rule that, while its predicate holds for its owner, produces a blocker against claims
 * from the listed rule ids.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.Set;

import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;

public record WinSuppressionRule(
        String id,
        Set<String> suppressedRuleIds,
        WinRulePredicate predicate,
        RoleEffectDudPolicy dudPolicy
) {
    /**
     * Rules built this way are silenced by the DUD_ABILITIES flag.
     */
    public WinSuppressionRule(
            String id,
            Set<String> suppressedRuleIds,
            WinRulePredicate predicate
    ) {
        this(id, suppressedRuleIds, predicate, RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    /**
     * The id set is copied, so later changes to the passed set do not reach the rule.
     */
    public WinSuppressionRule {
        suppressedRuleIds = Set.copyOf(suppressedRuleIds);
    }
}
