/*
 * Immutable request for one observation that an observer should receive about a subject. It
 * carries the true mechanical value, the recipient and modification policies, a validity, and
 * optional domain data. The compact constructor enforces the required fields and the domain rule.
 * Every wither rebuilds the request through the canonical constructor, so those checks run again
 * on each copy. The factories always use an always-valid validity and never force unreliability,
 * and both leave the prepared domain null.
 */
package net.dornerex.veiled.game.mechanics.action.effect.knowledge;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.InformationModificationPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationValidity;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.PreparedInformationDomain;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;

/**
 * A request to create an observation entry.
 *
 * <p>Modifiable observations must include an information domain.</p>
 */
public record ObservationRequest(UUID observer, InformationSubject subject, ObservationType type,
        InformationValue mechanicalValue, InformationRecipientPolicy recipientPolicy,
        InformationModificationPolicy modificationPolicy, InformationDomain domain,
        boolean forceUnreliable,
        InformationValidity validity,
        PreparedInformationDomain preparedDomain) {

    public ObservationRequest {
        Objects.requireNonNull(validity);
        Objects.requireNonNull(observer);
        Objects.requireNonNull(subject);
        Objects.requireNonNull(type);
        Objects.requireNonNull(mechanicalValue);
        Objects.requireNonNull(recipientPolicy);
        Objects.requireNonNull(modificationPolicy);

        // Only domain and preparedDomain may be null. A FIXED request with a null domain passes,
        // as fixed() relies on, but a MODIFIABLE request with a null domain is rejected.
        if (modificationPolicy == InformationModificationPolicy.MODIFIABLE && domain == null) {
            throw new IllegalArgumentException("Modifiable observation requires an information domain");
        }
    }

    /**
     * Nine-argument form for callers that have no prepared domain yet; it passes null, and
     * withPreparedDomain can fill it in later.
     */
    public ObservationRequest(UUID observer, InformationSubject subject, ObservationType type,
            InformationValue mechanicalValue, InformationRecipientPolicy recipientPolicy,
            InformationModificationPolicy modificationPolicy, InformationDomain domain,
            boolean forceUnreliable, InformationValidity validity) {
        this(observer, subject, type, mechanicalValue, recipientPolicy, modificationPolicy,
                domain, forceUnreliable, validity, null);
    }

    /**
     * The domain passed here must be non-null, or the compact constructor throws because the
     * policy is MODIFIABLE.
     */
    public static ObservationRequest modifiable(UUID observer, InformationSubject subject,
            ObservationType type, InformationValue truth, InformationRecipientPolicy recipient,
            InformationDomain domain) {
        return new ObservationRequest(observer, subject, type, truth, recipient,
                InformationModificationPolicy.MODIFIABLE, domain, false,
                new InformationValidity.Always());
    }

    /**
     * FIXED requests built here cannot later be forced unreliable or given a prepared domain,
     * since both withers throw for them.
     */
    public static ObservationRequest fixed(UUID observer, InformationSubject subject,
            ObservationType type, InformationValue truth, InformationRecipientPolicy recipient) {
        return new ObservationRequest(observer, subject, type, truth, recipient,
                InformationModificationPolicy.FIXED, null, false,
                new InformationValidity.Always());
    }

    /**
     * Keeps forceUnreliable and preparedDomain, so the call order of withers does not lose earlier
     * changes.
     */
    public ObservationRequest withValidity(InformationValidity value) {
        return new ObservationRequest(observer, subject, type, mechanicalValue, recipientPolicy,
                modificationPolicy, domain, forceUnreliable, value, preparedDomain);
    }

    public ObservationRequest forcedUnreliable() {
        // Only FIXED is rejected; any other policy may be forced unreliable.
        if (modificationPolicy == InformationModificationPolicy.FIXED) {
            throw new IllegalStateException("Cannot force a FIXED observation to unreliable");
        }
        return new ObservationRequest(observer, subject, type, mechanicalValue, recipientPolicy,
                modificationPolicy, domain, true, validity, preparedDomain);
    }

    public ObservationRequest withPreparedDomain(PreparedInformationDomain prepared) {
        // Only MODIFIABLE passes this check, and the null check below means this cannot clear a
        // prepared domain that is already set.
        if (modificationPolicy != InformationModificationPolicy.MODIFIABLE) {
            throw new IllegalStateException("FIXED observation does not need a prepared domain");
        }
        return new ObservationRequest(observer, subject, type, mechanicalValue, recipientPolicy,
                modificationPolicy, domain, forceUnreliable, validity, Objects.requireNonNull(prepared));
    }
}
