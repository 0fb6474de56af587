package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Domain whose values are enumerated from captured inputs. When the captured inputs allow the
 * previously prepared domain to be reused, enumeration is skipped. Subclasses override either
 * {@link #capture(GameSession, ObservationRequest)} or
 * {@link #beginCapture(GameSession, ObservationRequest)}; each default delegates to the other.
 */
public abstract class InputInformationDomain implements InformationDomain {

    /** Read all current relevant facts into an input value. */
    protected DomainInputs capture(GameSession session, ObservationRequest request) {
        // A subclass must override capture or beginCapture. If it overrides neither, each calls
        // the other until the stack overflows.
        return beginCapture(session, request).finish();
    }

    /**
     * Resumable capture of the inputs. The default runs {@link #capture(GameSession, ObservationRequest)}
     * as one-shot work.
     */
    protected ExactWork<DomainInputs> beginCapture(GameSession session, ObservationRequest request) {
        // A null capture result is rejected when the work runs, not when it is created.
        return ExactWork.once(() -> Objects.requireNonNull(capture(session, request)));
    }

    /**
     * Builds an input domain from a resumable capture.
     */
    public static InputInformationDomain resumable(
            BiFunction<GameSession, ObservationRequest, ExactWork<DomainInputs>> capture) {
        return new InputInformationDomain() {
            @Override protected ExactWork<DomainInputs> beginCapture(GameSession session,
                    ObservationRequest request) {
                // Null work from the supplied function is rejected at once.
                return Objects.requireNonNull(capture.apply(session, request));
            }
        };
    }

    @Override public final List<InformationValue> candidates(GameSession session, ObservationRequest request) {
        // Enumerates with no validation and no reuse of an earlier preparation.
        return Objects.requireNonNull(capture(session, request)).enumerate();
    }

    @Override public final List<InformationValue> validatedCandidates(GameSession session,
            ObservationRequest request) {
        // With no previous domain, this always captures and enumerates afresh.
        return prepare(session, request, null).values();
    }

    @Override public final List<InformationValue> validatedUnreliableCandidates(GameSession session,
            ObservationRequest request) {
        return validatedCandidates(session, request);
    }

    @Override public final PreparedInformationDomain prepare(GameSession session, ObservationRequest request,
            PreparedInformationDomain previous) {
        return beginPreparation(session, request, previous).finish();
    }

    @Override public final ExactWork<PreparedInformationDomain> beginPreparation(GameSession session,
            ObservationRequest request, PreparedInformationDomain previous) {
        // The match is read once, so the reuse check and the new domain both use the match at the
        // start.
        var match = session.matchId().value();
        return beginCapture(session, request).then(inputs -> {
            // Capture always runs. Only enumeration is skipped, when previous is reusable for this
            // match, request and inputs.
            if (previous != null && previous.reusable(match, request, inputs)) {
                return ExactWork.once(() -> previous);
            }
            // The captured inputs are stored with the values so a later preparation can test them
            // for reuse.
            return inputs.beginEnumeration()
                    .map(values -> PreparedInformationDomain.fromCompletedInputs(match, request, inputs, values));
        });
    }
}
