/*
 * Result of resolving the eligible claims: the outcome, the claim the outcome was drawn from,
 * every claim sharing the top priority, the lower-priority claims and the blocked ones.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.game.session.state.GameOutcome;

public record WinDecision(
        GameOutcome outcome,
        WinClaim compatibilityPrimary,
        List<WinClaim> decisiveClaims,
        List<WinClaim> lowerPriorityClaims,
        List<BlockedWinClaim> blockedClaims
) {
    /**
     * All three lists are copied, so the decision cannot change after it is built, and a null list
     * throws here.
     */
    public WinDecision {
        decisiveClaims = List.copyOf(decisiveClaims);
        lowerPriorityClaims = List.copyOf(lowerPriorityClaims);
        blockedClaims = List.copyOf(blockedClaims);
    }

    /**
     * Picks a stable display claim by rule id, then owner UUID text, then role id. A null owner or
     * role id compares as an empty string, so it sorts first. Throws NoSuchElementException when
     * there are no decisive claims.
     */
    public WinClaim presentationPrimary() {
        return decisiveClaims.stream()
                .min(Comparator.comparing(WinClaim::ruleId)
                        .thenComparing(claim -> claim.owner() == null ? "" : claim.owner().toString())
                        .thenComparing(claim -> claim.ownerRoleId() == null ? "" : claim.ownerRoleId()))
                .orElseThrow();
    }
}
