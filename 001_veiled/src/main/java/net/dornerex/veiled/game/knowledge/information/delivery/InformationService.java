/*
 * Turns observation requests into recorded observations and puts them into players' knowledge.
 * beginResolve checks the source ability, validity and recipient eligibility, then gathers the
 * plausible values, possibly as deferred ExactWork. Once the values are ready, generate repeats
 * both checks, picks the delivered value, records a generation fact and audits it. It then
 * delivers the observation at once or queues it for the morning. The three delivery methods each
 * recheck validity and eligibility, add a knowledge entry, and record ledger facts plus an
 * optional journal batch. Per-instance state caches roster-planner answers and remembers which
 * commitment ids deliverStoredOnce has already handled.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.information.ObservationCancellationRecord;
import net.dornerex.veiled.game.history.information.ObservationDeliveryRecord;
import net.dornerex.veiled.game.history.information.ObservationGeneratedRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.knowledge.information.domain.PreparedInformationDomain;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class InformationService {
    private final GameSession session;

    /**
     * Built from the session's content when the service is constructed, and used only for
     * public-world checks.
     */
    private final RosterPlanner planner;
    /**
     * Cache key compared by record equality, so equal configurations and equal candidate lists
     * share one cached answer.
     */
    private record PublicWorldKey(RosterConfiguration configuration, List<Set<String>> candidates) {}
    /**
     * Memoized planner results; no entry is removed anywhere in this class.
     */
    private final Map<PublicWorldKey, Boolean> publicWorlds = new HashMap<>();
    /**
     * Commitment ids that deliverStoredOnce has finished with, including invalidated or ineligible
     * ones, so each id is processed at most once per service instance.
     */
    private final Set<UUID> deliveredCommitments = new HashSet<>();

    public InformationService(GameSession session) {
        this.session = session;
        this.planner = new RosterPlanner(session.content());
    }

    /**
     * Each candidate set becomes a predicate that accepts a role whose id is in the set. For
     * example, [{"a","b"},{"c"}] yields two predicates. The answer is true when the planner finds
     * a matching roster, and it is computed only on the first call for a given key.
     */
    public boolean publicWorldPossible(RosterConfiguration configuration, List<Set<String>> candidates) {
        var key = new PublicWorldKey(configuration, candidates);
        return publicWorlds.computeIfAbsent(key, ignored -> planner.findMatching(configuration, candidates.stream()
                .map(roles -> (Predicate<RoleDefinition>) role -> roles.contains(role.id()))
                .toList()).isPresent());
    }

    /**
     * The shorter overloads fill in defaults before delegating: empty provenance, then the
     * session's current round, then a null execution id.
     */
    public InformationGeneration resolve(
            ObservationRequest request, DeliveryTiming delivery, String sourceAbilityId) {
        return resolve(request, delivery, sourceAbilityId, InformationProvenance.empty());
    }

    public InformationGeneration resolve(ObservationRequest request, DeliveryTiming delivery,
            String sourceAbilityId, InformationProvenance provenance) {
        return resolve(request, delivery, sourceAbilityId, provenance, session.round());
    }

    public InformationGeneration resolve(ObservationRequest request, DeliveryTiming delivery,
            String sourceAbilityId, InformationProvenance provenance, int sourceRound) {
        return resolve(request, delivery, sourceAbilityId, provenance, sourceRound, null);
    }

    public InformationGeneration resolve(ObservationRequest request, DeliveryTiming delivery,
            String sourceAbilityId, InformationProvenance provenance, int sourceRound,
            ActionExecutionId executionId) {
        // Builds the work with beginResolve and drives it to its result with finish.
        return beginResolve(request, delivery, sourceAbilityId, provenance, sourceRound, executionId).finish();
    }

    public ExactWork<InformationGeneration> beginResolve(ObservationRequest request, DeliveryTiming delivery,
            String sourceAbilityId, InformationProvenance provenance, int sourceRound,
            ActionExecutionId executionId) {
        // A missing source ability fails here, before any ledger fact is written. knowledgeEntry
        // would otherwise reject the observation later, at delivery.
        if (sourceAbilityId == null || sourceAbilityId.isBlank()) {
            throw new IllegalArgumentException("Observation requires a source ability");
        }
        // No generation fact exists yet, so the cancellation carries generation fact id 0.
        if (!valid(request.validity())) {
            cancel(executionId, 0, request.observer());
            return ExactWork.completed(InformationGeneration.INVALIDATED);
        }
        GamePlayer observer = session.player(request.observer());
        // An ineligible recipient ends the request without writing any ledger fact.
        if (!canReceive(observer, request.recipientPolicy())) {
            return ExactWork.completed(InformationGeneration.RECIPIENT_INELIGIBLE);
        }
        // FORCED is added only when no cause is already present; existing causes are kept as they
        // are.
        var source = request.forceUnreliable() && provenance.unreliabilityCauses().isEmpty()
                ? new InformationProvenance(provenance.registrations(), Set.of(InformationUnreliabilityCause.FORCED))
                : provenance;
        // MODIFIABLE requests take their candidates from the prepared domain. FIXED requests get a
        // one-element list holding the mechanical value, so the only plausible value is the truth.
        ExactWork<List<InformationValue>> plausible = request.modificationPolicy() == InformationModificationPolicy.MODIFIABLE
                ? request.domain().beginPreparation(session, request, request.preparedDomain())
                .map(PreparedInformationDomain::values)
                : ExactWork.completed(List.of(request.mechanicalValue()));
        // Generation runs only once the plausible values are available.
        return plausible.map(values -> generate(request, delivery, sourceAbilityId, source,
                sourceRound, executionId, values));
    }

    private InformationGeneration generate(ObservationRequest request, DeliveryTiming delivery,
            String sourceAbilityId, InformationProvenance provenance, int sourceRound,
            ActionExecutionId executionId, List<InformationValue> plausible) {
        // Rechecked after the plausible values are ready, so the outcome reflects the session at
        // generation time rather than at request time.
        if (!valid(request.validity())) {
            cancel(executionId, 0, request.observer());
            return InformationGeneration.INVALIDATED;
        }
        if (!canReceive(session.player(request.observer()), request.recipientPolicy())) {
            return InformationGeneration.RECIPIENT_INELIGIBLE;
        }
        var truth = request.mechanicalValue();
        // The delivered value differs from the truth only when the request is MODIFIABLE and
        // forced unreliable; it is then a random pick from the plausible list. A forced FIXED
        // request still delivers the truth while its unreliable flag stays set.
        var delivered = request.modificationPolicy() == InformationModificationPolicy.MODIFIABLE
                && request.forceUnreliable() ? session.random().choose(plausible) : truth;
        var observation = new Observation(
                request.type(), request.observer(), request.subject(), truth, delivered,
                request.recipientPolicy(), sourceRound, session.phase(), sourceAbilityId,
                request.forceUnreliable(), provenance, plausible);
        // Correlation starts with generation id 0 because the ledger id is known only after the
        // fact is recorded.
        observation = observation.withValidity(request.validity()).withCorrelation(executionId, 0);
        long generationId = session.ledger().recordFact(session.factContext(),
                new ObservationGeneratedRecord(executionId, observation)).id();
        // Replaces the 0 with the recorded fact's id, so later delivery and cancellation facts can
        // reference the generation fact.
        observation = observation.withCorrelation(executionId, generationId);
        session.audit("observation", "observer=" + request.observer() + ",mechanical=" + truth
                + ",delivered=" + observation.deliveredValue() + ",unreliable="
                + request.forceUnreliable() + ",delivery=" + delivery);
        // Only IMMEDIATE delivers now; every other timing queues the observation for the morning.
        if (delivery == DeliveryTiming.IMMEDIATE) deliverStored(observation);
        else session.queueMorningObservation(observation);
        return InformationGeneration.GENERATED;
    }

    public void deliverStored(Observation observation) {
        // The observation is copied to the selected roles only when the recipient actually
        // received it.
        if (deliverCopy(observation)) session.selectedRoles().copyObservation(observation);
    }

    /**
     * Returns true only when the entry was added. An invalid observation records a cancellation
     * tied to its generation fact and returns false.
     */
    public boolean deliverCopy(Observation observation) {
        var recipient = session.player(observation.observer());
        if (!valid(observation.validity())) {
            cancel(observation.executionId(), observation.generationFactId(), observation.observer());
            return false;
        }
        if (canReceive(recipient, observation.recipientPolicy())) {
            recipient.knowledge().add(knowledgeEntry(observation));
            session.ledger().observation(session.factContext(), observation);
            recordDelivery(observation);
            // The journal is optional; a null commitment id marks this delivery as not tied to a
            // commitment.
            if (session.journal() != null) session.journal().committed(
                    CommittedHistoryBatch.single(new CommittedHistoryBatch.InformationDelivered(null, observation)));
            return true;
        }
        return false;
    }

    /**
     * Idempotent per commitment id. The knowledge store and the ledger are also called through
     * their commitment-keyed "once" methods. Unlike deliverCopy, this method copies to the
     * selected roles itself.
     */
    public void deliverStoredOnce(UUID commitmentId, Observation observation) {
        if (deliveredCommitments.contains(commitmentId)) return;
        var recipient = session.player(observation.observer());
        if (!valid(observation.validity())) {
            cancel(observation.executionId(), observation.generationFactId(), observation.observer());
            // The commitment is marked handled even when invalidated, so a later call will not
            // record a second cancellation.
            deliveredCommitments.add(commitmentId);
            return;
        }
        if (canReceive(recipient, observation.recipientPolicy())) {
            recipient.knowledge().addOnce(commitmentId, knowledgeEntry(observation));
            session.ledger().observationOnce(commitmentId, session.factContext(), observation);
            recordDelivery(observation);
            if (session.journal() != null) session.journal().committed(
                    CommittedHistoryBatch.single(new CommittedHistoryBatch.InformationDelivered(commitmentId, observation)));
            session.selectedRoles().copyObservation(observation);
        }
        // Also marked when the recipient was ineligible, so no retry happens after the recipient's
        // state changes.
        deliveredCommitments.add(commitmentId);
    }

    /**
     * The entry keeps the delivered value and the plausible list but drops the mechanical truth. A
     * blank source fails with IllegalStateException.
     */
    private static KnowledgeEntry knowledgeEntry(Observation observation) {
        String source = observation.sourceAbilityId();
        if (source == null || source.isBlank()) {
            throw new IllegalStateException("Delivered observation has no source ability");
        }
        return new KnowledgeEntry(observation.type(), observation.subject(), observation.deliveredValue(),
                source, observation.sourceRound(), observation.sourcePhase(), observation.plausibleValues());
    }

    /**
     * Always passes. SameLivingLife tests the boundary against the current record of the
     * boundary's player.
     */
    private boolean valid(InformationValidity validity) {
        return switch (validity) {
            case InformationValidity.Always ignored -> true;
            case InformationValidity.SameLivingLife life -> life.boundary()
                    .sameLivingLife(session.player(life.boundary().playerId()));
        };
    }

    /**
     * generationFactId is 0 when no generation fact has been recorded yet.
     */
    private void cancel(ActionExecutionId executionId, long generationFactId, UUID observer) {
        session.ledger().causalFact(session.factContext(),
                new ObservationCancellationRecord(executionId, generationFactId, observer));
    }

    /**
     * The last flag records whether the session already has an outcome at delivery time.
     */
    private void recordDelivery(Observation observation) {
        session.ledger().causalFact(session.factContext(), new ObservationDeliveryRecord(
                observation.executionId(), observation.generationFactId(), observation,
                session.outcome() != null));
    }

    /**
     * Checks only whether the player is alive; ALIVE_OR_DEAD accepts every player.
     */
    public boolean canReceive(GamePlayer player, InformationRecipientPolicy policy) {
        return switch (policy) {
            case ALIVE_ONLY -> player.alive();
            case DEAD_ONLY -> !player.alive();
            case ALIVE_OR_DEAD -> true;
        };
    }
}
