/*
 * Functional contract that produces the candidate values an observation may report; the default
 * validators check the list against the request's true value.
 */
package net.dornerex.veiled.game.information;

import java.util.List;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.action.ObservationRequest;

@FunctionalInterface
public interface InformationDomain {
    List<InformationValue> candidates(GameSession session, ObservationRequest request);

    /**
     * Copies the candidates and throws unless the list is non-empty, every value has the truth's
     * type, and the truth itself is included.
     */
    default List<InformationValue> validatedCandidates(GameSession session, ObservationRequest request) {
        var values = List.copyOf(candidates(session, request));
        if (values.isEmpty()) {
            throw new IllegalStateException("Information domain contains no values");
        }
        var type = request.mechanicalValue().type();
        if (values.stream().anyMatch(value -> value.type() != type)) {
            throw new IllegalStateException("Information domain contains mixed value types");
        }
        if (!values.contains(request.mechanicalValue())) {
            throw new IllegalStateException("Information domain excludes truth");
        }
        return values;
    }

    /**
     * Unreliable observations get the same checks by default; an implementation can override this
     * method.
     */
    default List<InformationValue> validatedUnreliableCandidates(
            GameSession session, ObservationRequest request) {
        return validatedCandidates(session, request);
    }
}
