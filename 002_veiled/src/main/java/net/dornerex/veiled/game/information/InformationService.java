/*
 * Turns an observation request into an observation and hands it to the observing player, either at
 * once or through the session's morning queue. resolve checks the source and the recipient, picks
 * the true and the delivered values, writes an audit line and then routes the result.
 * deliverStored repeats the recipient check and writes the player's knowledge, the ledger and the
 * optional journal. publicWorldPossible caches the planner's roster-matching answer for each
 * configuration and candidate list.
 */
package net.dornerex.veiled.game.information;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.DeliveryTiming;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;

public final class InformationService {
    private final GameSession session;
    private final RosterPlanner planner;
    /**
     * Cache key built from record equality, so two calls with equal configurations and equal
     * candidate lists share one planner search.
     */
    private record PublicWorldKey(RosterConfiguration configuration, List<Set<String>> candidates) {}
    /**
     * Filled lazily by publicWorldPossible; the shown code never removes entries.
     */
    private final Map<PublicWorldKey, Boolean> publicWorlds = new HashMap<>();

    public InformationService(GameSession session) {
        this.session = session;
        this.planner = new RosterPlanner(session.content());
    }
    /**
     * Asks planner.findMatching only on the first call for a given key and returns the cached flag
     * after that. Each candidate set becomes a predicate that accepts a role only if the role's id
     * is in the set, so a set of "a" and "b" accepts roles with id a or b.
     */
    boolean publicWorldPossible(
            RosterConfiguration configuration,
            List<Set<String>> candidates) {
        PublicWorldKey key = new PublicWorldKey(configuration, candidates);
        return publicWorlds.computeIfAbsent(key,
                ignored -> planner.findMatching(
                configuration,
                candidates.stream().map(roles -> (RoleDefinition role) -> roles.contains(role.id())).toList())
                .isPresent()).booleanValue();
    }

    /**
     * Shorthand for resolve with empty provenance, so a forced request ends up with FORCED as its
     * only cause.
     */
    public void resolve(ObservationRequest request, DeliveryTiming delivery, String sourceAbilityId) {
        resolve(request, delivery, sourceAbilityId, InformationProvenance.empty());
    }

    public void resolve(
            ObservationRequest request,
            DeliveryTiming delivery,
            String sourceAbilityId,
            InformationProvenance provenance) {
        // Checked before anything else, so a missing source fails even when the observer could not
        // receive the result.
        if (sourceAbilityId == null || sourceAbilityId.isBlank()) {
            throw new IllegalArgumentException("Observation requires a source ability");
        }
        // A forced request with no recorded cause gets FORCED as its cause and keeps its
        // registrations. Existing causes are left as they are, and FORCED is not added to them.
        if (request.forceUnreliable() && provenance.unreliabilityCauses().isEmpty()) {
            provenance = new InformationProvenance(
                    provenance.registrations(),
                    Set.of(InformationUnreliabilityCause.FORCED));
        }
        GamePlayer observer = session.player(request.observer());
        // An observer outside the recipient policy gets nothing, and nothing is audited or queued
        // for them.
        if (!canReceive(observer, request.recipientPolicy())) {
            return;
        }
        InformationValue truth = request.mechanicalValue();
        // Only modifiable requests ask the domain for alternatives; otherwise the truth is the
        // single plausible value.
        List<InformationValue> plausible = request.modificationPolicy() == InformationModificationPolicy.MODIFIABLE
                ? request.domain().validatedCandidates(session, request)
                : List.of(truth);
        // A random plausible value is delivered only when the request is both modifiable and
        // forced unreliable. A forced but non-modifiable request still delivers the truth and is
        // marked unreliable.
        InformationValue delivered = request.modificationPolicy() == InformationModificationPolicy.MODIFIABLE
                && request.forceUnreliable()
                ? session.random().choose(plausible)
                : truth;
        var observation = new Observation(
                request.type(),
                request.observer(),
                request.subject(),
                truth,
                delivered,
                request.recipientPolicy(),
                session.round(),
                session.phase(),
                sourceAbilityId,
                request.forceUnreliable(),
                provenance,
                plausible);
        session.audit(
                "observation",
                "observer=" + request.observer() + ",mechanical=" + truth + ",delivered=" + observation.deliveredValue()
                        + ",unreliable=" + request.forceUnreliable() + ",delivery=" + delivery);
        // Any timing other than IMMEDIATE goes to the session's morning queue.
        if (delivery == DeliveryTiming.IMMEDIATE) {
            deliverStored(observation);
        } else {
            session.queueMorningObservation(observation);
        }
    }

    /**
     * Writes the delivered value, not the mechanical one, into the observer's knowledge, and
     * records the whole observation in the ledger.
     */
    public void deliverStored(Observation observation) {
        GamePlayer recipient = session.player(observation.observer());
        // Checked again because queued observations arrive later: an ALIVE_ONLY observer who died
        // before morning receives nothing.
        if (!canReceive(recipient, observation.recipientPolicy())) {
            return;
        }
        String source = observation.sourceAbilityId();
        // Guards observations built elsewhere, for example by Observation's convenience
        // constructors, which leave the source null.
        if (source == null || source.isBlank()) {
            throw new IllegalStateException("Delivered observation has no source ability");
        }
        recipient.knowledge().add(new KnowledgeEntry(
                observation.type(),
                observation.subject(),
                observation.deliveredValue(),
                source,
                observation.sourceRound(),
                observation.sourcePhase(),
                observation.plausibleValues()));
        session.ledger().observation(session.factContext(), observation);
        // The journal is optional, and the ledger entry is written either way.
        if (session.journal() != null) {
            session.journal().informationDelivered(observation);
        }
    }

    /**
     * ALIVE_OR_DEAD accepts every player; the other two policies split on the player's alive flag.
     */
    public boolean canReceive(GamePlayer player, InformationRecipientPolicy policy) {
        return switch (policy) {
            case ALIVE_ONLY -> player.alive();
            case DEAD_ONLY -> !player.alive();
            case ALIVE_OR_DEAD -> true;
        };
    }
}
