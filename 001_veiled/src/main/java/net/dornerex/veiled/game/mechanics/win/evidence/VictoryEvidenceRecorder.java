/*
 * Writes one VictoryClaimEvidence fact per distinct decisive claim of a win decision. Evidence
 * starts from committed execution-win effects that match the claim, plus the executions that
 * killed their target. A provider registered in the content for the rule can then replace every
 * field. Without a provider, the latest qualifying execution is added as the terminal supporting
 * fact.
 */
package net.dornerex.veiled.game.mechanics.win.evidence;

import java.util.UUID;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.outcome.VictoryClaimEvidence;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.game.session.state.GameSession;

public final class VictoryEvidenceRecorder {
    private VictoryEvidenceRecorder() {
    }

    public static void record(GameSession session, WinDecision decision) {
        var facts = session.ledger().timeline();
        // distinct keeps one entry of equal claims, so each produces a single evidence fact.
        for (var claim : decision.decisiveClaims().stream().distinct().toList()) {
            UUID target = null;
            String namedRole = null;
            Long quantity = null;
            var support = new java.util.ArrayList<Long>();

            for (var effect : session.committedEffects().executionWins()) {
                // The effect must match the rule id and owner; role generation is compared only
                // when the claim carries an owner identity.
                if (!effect.ruleId().equals(claim.ruleId())
                        || !java.util.Objects.equals(effect.source().actor(), claim.owner())
                        || (claim.ownerIdentity() != null
                        && effect.source().roleGeneration() != claim.ownerIdentity().roleGeneration())) {
                    continue;
                }
                for (RecordedFact<?> fact : facts) {
                    // A null nomination id on the effect accepts any execution of the target;
                    // otherwise the ids must be equal. With several matches, target ends as the
                    // last one found.
                    if (fact.value() instanceof ExecutionRecord execution
                            && execution.died()
                            && execution.player().equals(effect.executionTarget())
                            && (effect.nominationId() == null || java.util.Objects.equals(effect.nominationId(), execution.nominationId()))) {
                        target = execution.player();
                        support.add(fact.id());
                    }
                }
            }

            // The provider gets the gathered values as the committed contribution, and its result
            // overwrites target, namedRole, quantity and support wholesale.
            var provider = session.content().winEvidence().get(claim.ruleId());
            if (provider != null) {
                var contribution = provider.evidence(new WinEvidenceProvider.Context(
                        session,
                        claim,
                        facts,
                        new WinEvidenceProvider.Contribution(target, namedRole, quantity, support)
                ));
                target = contribution.target();
                namedRole = contribution.namedRole();
                quantity = contribution.quantity();
                support.clear();
                support.addAll(contribution.supportingFacts());
            }

            // The terminal fact is the latest qualifying execution found; repeated ids in support
            // are removed by distinct when the fact is written.
            if (provider == null && target != null) {
                RecordedFact<?> terminal = null;
                for (RecordedFact<?> fact : facts) {
                    if (fact.value() instanceof ExecutionRecord execution
                            && execution.died()
                            && java.util.Objects.equals(execution.player(), target)
                            && (support.isEmpty() || support.contains(fact.id()))) {
                        terminal = fact;
                    }
                }
                if (terminal != null) {
                    support.add(terminal.id());
                }
            }

            // Role generation is written as -1 when the claim has no owner identity; support keeps
            // first-seen order after distinct.
            session.ledger().causalFact(session.factContext(), new VictoryClaimEvidence(
                    claim.ruleId(),
                    claim.owner(),
                    claim.ownerIdentity() == null ? -1 : claim.ownerIdentity().roleGeneration(),
                    target,
                    namedRole,
                    quantity,
                    support.stream().distinct().toList()
            ));
        }
    }
}
