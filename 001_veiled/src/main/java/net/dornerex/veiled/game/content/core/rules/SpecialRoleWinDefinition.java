/*
 * Builds win rules for special roles that override normal win priority and award the win to the
 * BAD side, with a translation key built from the role and the rule id.
 */
package net.dornerex.veiled.game.content.core.rules;

import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinRulePredicate;

public final class SpecialRoleWinDefinition {
    private SpecialRoleWinDefinition() {}

    /**
     * For role "saint" and id "executed", the key is "win.veiled.saint.executed".
     */
    public static RoleWinRule win(String id, String role, WinRulePredicate predicate, RoleEffectDudPolicy dudPolicy) {
        return new RoleWinRule(
                id, "win.veiled." + role + "." + id, WinPriority.ROLE_OVERRIDE, WinRecipient.BAD,
                predicate, dudPolicy);
    }
}
