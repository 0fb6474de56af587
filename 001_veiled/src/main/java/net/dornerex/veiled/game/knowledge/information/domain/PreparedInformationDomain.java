/*
 * Holds a validated value list for one observation, together with the match id, the request fields
 * that shaped it, and optionally the inputs it was enumerated from. The factories either enumerate
 * inputs, accept already enumerated values, or accept values without inputs. The first two run
 * validateValues, which requires a non-empty list of a single value type that contains the
 * request's mechanical value. reusable lets a caller skip re-enumeration when the match, the
 * request binding and the inputs are all equal.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.InformationModificationPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;

/**
 * Validated immutable information domain.
 */
public final class PreparedInformationDomain {
    private final UUID matchId;
    private final Binding binding;
    private final DomainInputs inputs;
    private final List<InformationValue> values;

    /**
     * Record equality over these six request fields is what reusable compares against a new
     * request.
     */
    private record Binding(
            UUID observer,
            InformationSubject subject,
            ObservationType type,
            InformationValue truth,
            InformationRecipientPolicy recipientPolicy,
            InformationModificationPolicy modificationPolicy
    ) {
        static Binding from(ObservationRequest request) {
            return new Binding(request.observer(), request.subject(), request.type(),
                    request.mechanicalValue(), request.recipientPolicy(), request.modificationPolicy());
        }
    }

    private PreparedInformationDomain(
            UUID matchId,
            ObservationRequest request,
            DomainInputs inputs,
            List<InformationValue> values
    ) {
        this.matchId = Objects.requireNonNull(matchId);
        this.binding = Binding.from(request);
        this.inputs = inputs;
        this.values = List.copyOf(values);
    }

    public static PreparedInformationDomain fromInputs(
            UUID matchId, ObservationRequest request, DomainInputs inputs) {
        // Enumerates the inputs within this call, then validates the result exactly as
        // fromCompletedInputs does.
        return fromCompletedInputs(matchId, request, inputs, inputs.enumerate());
    }

    public static PreparedInformationDomain fromCompletedInputs(
            UUID matchId,
            ObservationRequest request,
            DomainInputs inputs,
            List<InformationValue> values
    ) {
        return new PreparedInformationDomain(matchId, request, Objects.requireNonNull(inputs), validateValues(request, values));
    }

    /** Builds a domain from already validated values without inputs; it is never reusable. */
    public static PreparedInformationDomain fromValidatedLegacy(
            UUID matchId, ObservationRequest request, List<InformationValue> values) {
        // Skips validateValues, and the null inputs make reusable return false for this domain.
        return new PreparedInformationDomain(matchId, request, null, values);
    }

    public boolean reusable(UUID currentMatchId, ObservationRequest request, DomainInputs currentInputs) {
        // The null check comes first, so the inputs.equals call is never made on null.
        return inputs != null && matchId.equals(currentMatchId)
                && binding.equals(Binding.from(request)) && inputs.equals(currentInputs);
    }

    public List<InformationValue> values() { return values; }

    public static List<InformationValue> validateValues(
            ObservationRequest request, List<InformationValue> candidates) {
        // Copies the candidates before any check, so later changes to the caller's list cannot
        // affect the checked values.
        List<InformationValue> values = List.copyOf(candidates);
        if (values.isEmpty()) {
            throw new IllegalStateException("Information domain contains no values");
        }
        // The type comes from the mechanical value, so every value must share the truth's type.
        // For example, a yes/no truth with a role-list value fails as mixed.
        InformationValueType type = request.mechanicalValue().type();
        if (values.stream().anyMatch(value -> value.type() != type)) {
            throw new IllegalStateException("Information domain contains mixed value types");
        }
        if (!values.contains(request.mechanicalValue())) {
            throw new IllegalStateException("Information domain excludes truth");
        }
        return values;
    }
}
