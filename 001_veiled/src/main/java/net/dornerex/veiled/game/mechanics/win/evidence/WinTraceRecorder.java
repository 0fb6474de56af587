/*
 * Turns successive win evaluations into ledger trace facts that record only changes. These cover
 * blockers that become active or are released, and blocked claims that appear, are released or are
 * withdrawn. The sets from the previous call are kept and compared with each new evaluation.
 */
package net.dornerex.veiled.game.mechanics.win.evidence;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.game.mechanics.win.model.BlockedWinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinEvaluation;
import net.dornerex.veiled.game.mechanics.win.model.WinTraceFact;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;
import net.dornerex.veiled.game.session.state.GameSession;

public final class WinTraceRecorder {
    /**
     * Both sets start empty, so the first evaluation reports every blocker and blocked claim as
     * new.
     */
    private Set<WinBlocker> blockers = Set.of();
    private Set<WinTraceFact> blocked = Set.of();

    public void recordChangedEvaluation(GameSession session, WinEvaluation evaluation) {
        Set<WinBlocker> nextBlockers = new LinkedHashSet<>(evaluation.blockers());
        Set<WinTraceFact> nextBlocked = new LinkedHashSet<>();
        for (BlockedWinClaim claim : evaluation.blockedClaims()) {
            for (var blocker : claim.blockers()) {
                nextBlocked.add(new WinTraceFact(WinTraceFact.Kind.CLAIM_BLOCKED, blocker, claim.claim()));
            }
        }

        for (var blocker : nextBlockers) {
            if (!blockers.contains(blocker)) {
                session.ledger().causalFact(session.factContext(), new WinTraceFact(
                        WinTraceFact.Kind.ACTIVATED, blocker, null));
            }
        }
        for (var fact : nextBlocked) {
            if (!blocked.contains(fact)) {
                session.ledger().causalFact(session.factContext(), fact);
            }
        }
        // A claim that is no longer blocked counts as released if it is still a candidate, and as
        // withdrawn otherwise.
        for (var fact : blocked) {
            if (!nextBlocked.contains(fact)) {
                var kind = evaluation.candidates().contains(fact.claim())
                        ? WinTraceFact.Kind.RELEASED
                        : WinTraceFact.Kind.CLAIM_WITHDRAWN;
                session.ledger().causalFact(session.factContext(), new WinTraceFact(kind, fact.blocker(), fact.claim()));
            }
        }
        // Facts come out in a fixed order: activations, new blocks, claim releases or withdrawals,
        // then blocker releases.
        for (var blocker : blockers) {
            if (!nextBlockers.contains(blocker)) {
                session.ledger().causalFact(session.factContext(), new WinTraceFact(
                        WinTraceFact.Kind.RELEASED, blocker, null));
            }
        }

        // State is replaced only at the end, so each call is compared against the one before it.
        blockers = nextBlockers;
        blocked = nextBlocked;
    }
}
