/*
 * Carries a role's win rules and win-suppression rules as unmodifiable copies; both lists must be
 * non-null with no null entries, or List.copyOf throws.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.List;

import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinSuppressionRule;

/** Victory facts supplied by a role. */
public record RoleVictorySpec(
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> suppressions) {

    public RoleVictorySpec {
        winRules = List.copyOf(winRules);
        suppressions = List.copyOf(suppressions);
    }
}
