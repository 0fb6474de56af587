package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * A finite set of values an observation may deliver.
 */
@FunctionalInterface
public interface InformationDomain {
    /** Produce candidate values for the request. */
    List<InformationValue> candidates(GameSession session, ObservationRequest request);

    /**
     * Candidates validated against the request.
     */
    default List<InformationValue> validatedCandidates(GameSession session, ObservationRequest request) {
        // Raw candidates are passed through the request's validation before use.
        return PreparedInformationDomain.validateValues(request, candidates(session, request));
    }

    /** Defaults to the validated candidates. */
    default List<InformationValue> validatedUnreliableCandidates(GameSession session,
            ObservationRequest request) {
        // Unreliable delivery draws from the same set unless a domain overrides this.
        return validatedCandidates(session, request);
    }

    /**
     * Prepares the validated candidates for the current match. The default ignores the previous result.
     */
    default PreparedInformationDomain prepare(GameSession session, ObservationRequest request,
            PreparedInformationDomain previous) {
        // Always prepares from scratch; the match id ties the result to the current match.
        return PreparedInformationDomain.fromValidatedLegacy(session.matchId().value(), request,
            validatedCandidates(session, request));
    }

    /**
     * Work that prepares the domain. The default wraps {@link #prepare} in one-shot work.
     */
    default ExactWork<PreparedInformationDomain> beginPreparation(GameSession session,
            ObservationRequest request, PreparedInformationDomain previous) {
        // Preparation runs as one step, and previous reaches prepare unchanged.
        return ExactWork.once(() -> prepare(session, request, previous));
    }
}
