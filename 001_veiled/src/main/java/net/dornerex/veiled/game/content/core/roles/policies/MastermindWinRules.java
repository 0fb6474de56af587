package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.Set;

import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinSuppressionRule;

/// Contains Mastermind win rules. It owns the execution win and the special good-win suppression that holds through the round after activation.
public final class MastermindWinRules {
    /**
     * Both rules read the owner's role memory. The hold lasts through activation round plus one:
     * activation in round 4 suppresses Standard Good in rounds 4 and 5, and round 6 is not held.
     * With no activation round stored, nothing is suppressed.
     */
    private MastermindWinRules() {
    }

    /// Mastermind's execution role-state win rule so execution creates a Bad role-state win.
    public static final RoleWinRule MASTERMIND_WIN = new RoleWinRule(
            "mastermind_execution",
            "win.veiled.mastermind.execution",
            WinPriority.ROLE_OVERRIDE,
            WinRecipient.BAD,
            context -> context.owner().role().memory().getOrDefault(CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED, false)
    );

    /// Mastermind's special good-win suppression rule so the Standard Good default is skipped while the execution hold is active.
    public static final WinSuppressionRule MASTERMIND_HOLD = new WinSuppressionRule(
            "mastermind_hold",
            Set.of("standard_good_no_instigator"),
            context -> context.owner().role().memory().get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND)
                    .map(activationRound -> context.session().round() <= activationRound + 1)
                    .orElse(false)
    );
}
