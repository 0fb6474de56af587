/*
 * Applies status removals, status applications, knowledge grants and delayed observations
 * collected in a batch of ability resolutions to the shared GameSession. It marks each result's
 * effects as applied when something takes hold. Status application runs in two passes over the
 * batch, so POISON_IMMUNE statuses from every result are in place before any other status is
 * tried. Ledger facts produced while a result is being applied are captured against that result.
 * Observations resolve incrementally: beginObservations returns work that is advanced under a
 * budget, and each observation starts resolving only on its first advance.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.List;

import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationGeneration;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationProvenance;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusRemoval;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Owns status, knowledge, and delayed-observation lifecycle inside one resolution. */
final class StatusKnowledgeEffectApplier {
    private final GameSession session;

    StatusKnowledgeEffectApplier(GameSession session) {
        this.session = session;
    }

    /**
     * Success is measured by the target's status count. A removal that takes 4 statuses down to 3
     * counts as applied; one that leaves 4 does not.
     */
    void removeStatuses(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (StatusRemoval removal : result.effects().statusRemovals()) {
                int before = session.player(removal.target()).statuses().size();
                // Without an applied round, the removal is not limited to a round. With one, the
                // round is passed on to the round-specific overload.
                if (removal.appliedRound() == null)
                    session.statuses().remove(
                            session.player(removal.target()), removal.status(), removal.source());
                else
                    session.statuses()
                            .remove(
                                    session.player(removal.target()),
                                    removal.status(),
                                    removal.source(),
                                    removal.appliedRound());
                if (session.player(removal.target()).statuses().size() != before)
                    result.effects().applied();
            }
        }
    }

    /**
     * Makes two passes over all results. The first applies only POISON_IMMUNE statuses and ignores
     * their success value. The second tries everything else and counts the immune statuses as
     * applied without applying them again.
     */
    void applyStatuses(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            // While the capture is open, ledger facts are routed through this result's
            // committedFact. Try-with-resources closes the capture after each result.
            try (MatchLedger.FactCapture ignored =
                    session.ledger().captureFacts(result.effects()::committedFact)) {
                EffectProvenance provenance =
                        new EffectProvenance(
                                result.intent().actorId(),
                                result.ability().instanceId(),
                                result.ability().definition().id());
                for (StatusApplication status : result.effects().statusApplications()) {
                    if (status.status().flags().contains(StatusFlag.POISON_IMMUNE))
                        session.statuses().apply(status, provenance);
                }
            }
        }
        for (AbilityResolution result : results) {
            try (MatchLedger.FactCapture ignored =
                    session.ledger().captureFacts(result.effects()::committedFact)) {
                EffectProvenance provenance =
                        new EffectProvenance(
                                result.intent().actorId(),
                                result.ability().instanceId(),
                                result.ability().definition().id());
                for (StatusApplication status : result.effects().statusApplications()) {
                    // Short-circuit evaluation keeps POISON_IMMUNE statuses from being applied
                    // twice. Other statuses count only when apply reports true.
                    if (status.status().flags().contains(StatusFlag.POISON_IMMUNE)
                            || session.statuses().apply(status, provenance)) {
                        result.effects().statusApplied(status);
                        // The ledger record is written only during night resolution. In other
                        // phases the status still counts as applied.
                        if (session.phase() == MatchPhase.NIGHT_RESOLUTION)
                            session.ledger()
                                    .statusApplication(
                                            session.factContext(),
                                            new NightStatusApplicationRecord(
                                                    session.round(),
                                                    session.currentTick(),
                                                    result.intent().actorId(),
                                                    result.ability().instanceId(),
                                                    result.ability().definition().id(),
                                                    status.target(),
                                                    status.status().id()));
                        result.effects().applied();
                    }
                }
            }
        }
    }

    /**
     * Every grant counts as applied, is added to the recipient's knowledge, and is recorded in the
     * ledger with the granting ability's definition id.
     */
    void applyKnowledge(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (KnowledgeGrant grant : result.effects().knowledgeGrants()) {
                result.effects().applied();
                session.player(grant.recipient()).knowledge().add(grant.entry());
                session.ledger()
                        .knowledgeGrant(
                                session.factContext(),
                                new KnowledgeGrantRecord(
                                        grant.recipient(),
                                        result.ability().definition().id(),
                                        grant.entry()));
            }
        }
    }

    /**
     * Pairs an observation request with the resolution that produced it, so later work can reach
     * that result's effects and ability.
     */
    private record Delivery(AbilityResolution result, ObservationRequest request) {}

    /**
     * Flattens all observations into one ordered list, grouped by result in list order, and hands
     * each one to beginDelivery through ExactWork.sequence.
     */
    ExactWork<List<InformationGeneration>> beginObservations(List<AbilityResolution> results) {
        List<Delivery> deliveries =
                results.stream()
                        .flatMap(
                                result ->
                                        result.effects().observations().stream()
                                                .map(value -> new Delivery(result, value)))
                        .toList();
        return ExactWork.sequence(deliveries, this::beginDelivery);
    }

    /**
     * Provenance and the effective request are fixed when the work is created. Forced
     * unreliability swaps in the request's forcedUnreliable variant.
     */
    private ExactWork<InformationGeneration> beginDelivery(Delivery delivery) {
        AbilityResolution result = delivery.result();
        var effects = result.effects();
        var provenance =
                new InformationProvenance(effects.registrationTrace(), effects.unreliabilityCauses());
        var effective =
                effects.unreliableInformationForced()
                        ? delivery.request().forcedUnreliable()
                        : delivery.request();
        return new ExactWork<>() {
            private ExactWork<InformationGeneration> pending;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                // The capture is reopened on every advance, so facts from each step go to this
                // result.
                try (MatchLedger.FactCapture ignored =
                        session.ledger().captureFacts(effects::committedFact)) {
                    // Resolution starts lazily on the first advance and is reused on later calls.
                    // A null selected round on the result falls back to the session's round at
                    // that moment.
                    if (pending == null)
                        pending =
                            session.information()
                                        .beginResolve(
                                                effective,
                                                result.ability().definition().deliveryTiming(),
                                                result.ability().definition().id(),
                                                provenance,
                                                result.selectedRound() == null
                                                        ? session.round()
                                                        : result.selectedRound(),
                                                result.executionId())
                                        .map(
                                                generation -> {
                                                    // Only a GENERATED outcome counts as applied.
                                                    if (generation
                                                            == InformationGeneration.GENERATED)
                                                        effects.applied();
                                                    return generation;
                                                });
                    return pending.advance(budget);
                }
            }

            // Delegates to the started resolution, so advance must have run at least once
            // beforehand.
            @Override
            public InformationGeneration completedValue() {
                return pending.completedValue();
            }

            // Cancelling before the first advance does nothing, since no resolution has been
            // started.
            @Override
            public void cancel() {
                if (pending != null) pending.cancel();
            }
        };
    }
}
