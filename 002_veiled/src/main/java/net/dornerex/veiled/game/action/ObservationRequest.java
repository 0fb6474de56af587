/*
 * Describes one request to show an observer information about a subject, carrying the true value,
 * who receives it, and whether the value may be modified. The compact constructor enforces
 * non-null core fields and requires a domain for MODIFIABLE requests. The two factories build
 * requests that are not forced unreliable, and forcedUnreliable derives a flagged copy.
 */
package net.dornerex.veiled.game.action;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.information.InformationDomain;
import net.dornerex.veiled.game.information.InformationModificationPolicy;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.ObservationType;

public record ObservationRequest(UUID observer, InformationSubject subject, ObservationType type,
        InformationValue mechanicalValue, InformationRecipientPolicy recipientPolicy,
        InformationModificationPolicy modificationPolicy, InformationDomain domain, boolean forceUnreliable) {
    /**
     * Rejects null for the first six components; domain is checked only by the policy rule below.
     */
    public ObservationRequest {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(subject);
        Objects.requireNonNull(type);
        Objects.requireNonNull(mechanicalValue);
        Objects.requireNonNull(recipientPolicy);
        Objects.requireNonNull(modificationPolicy);
        // A MODIFIABLE request must name a domain, while a FIXED request may carry null, as
        // fixed() passes.
        if (modificationPolicy == InformationModificationPolicy.MODIFIABLE && domain == null)
            throw new IllegalArgumentException("Modifiable observation requires an information domain");
    }

    /**
     * Builds a MODIFIABLE request; the constructor throws IllegalArgumentException if domain is
     * null.
     */
    public static ObservationRequest modifiable(UUID observer, InformationSubject subject, ObservationType type,
            InformationValue truth, InformationRecipientPolicy recipient, InformationDomain domain) {
        return new ObservationRequest(observer, subject, type, truth, recipient,
                InformationModificationPolicy.MODIFIABLE, domain, false);
    }

    public static ObservationRequest fixed(UUID observer, InformationSubject subject, ObservationType type,
            InformationValue truth, InformationRecipientPolicy recipient) {
        // Domain is null because FIXED needs none; forceUnreliable starts false.
        return new ObservationRequest(observer, subject, type, truth, recipient, InformationModificationPolicy.FIXED,
                null, false);
    }

    /** Returns a copy marked as forced unreliable without mutating this request; FIXED requests are rejected. */
    public ObservationRequest forcedUnreliable() {
        // Only FIXED is refused; any other policy gets a new request with forceUnreliable true and
        // every other component kept.
        if (modificationPolicy == InformationModificationPolicy.FIXED)
            throw new IllegalStateException("Cannot force a FIXED observation to unreliable");
        return new ObservationRequest(observer, subject, type, mechanicalValue, recipientPolicy, modificationPolicy,
                domain, true);
    }
}
