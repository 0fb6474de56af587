/*
 * An active block on win claims that names the rule raising it and that rule's owner. It stops
 * claims whose rule id is in the suppressed set, or, when allGoodClaims is set, every claim for
 * GOOD.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.role.HistoricalIdentity;

public record WinBlocker(
        String id,
        UUID owner,
        String actualRoleId,
        String functionalRoleId,
        Set<String> suppressedRuleIds,
        boolean allGoodClaims,
        HistoricalIdentity ownerIdentity
) {
    public WinBlocker(
            String id,
            UUID owner,
            String actualRoleId,
            String functionalRoleId,
            Set<String> suppressedRuleIds,
            boolean allGoodClaims
    ) {
        this(id, owner, actualRoleId, functionalRoleId, suppressedRuleIds, allGoodClaims, null);
    }

    /**
     * The suppressed ids are copied, so a null set or a null id throws NullPointerException.
     */
    public WinBlocker {
        suppressedRuleIds = Set.copyOf(suppressedRuleIds);
    }
}
