/*
 * Full trace of one evaluation: every candidate claim, the active blockers, the claims they
 * stopped, and the decision, which is empty when no claim survived blocking.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;

public record WinEvaluation(
        List<WinClaim> candidates,
        List<WinBlocker> blockers,
        List<BlockedWinClaim> blockedClaims,
        Optional<WinDecision> decision
) {
    public WinEvaluation {
        candidates = List.copyOf(candidates);
        blockers = List.copyOf(blockers);
        blockedClaims = List.copyOf(blockedClaims);
    }
}
