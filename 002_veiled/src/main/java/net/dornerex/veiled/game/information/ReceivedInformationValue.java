/*
 * Carries information as one recipient received it, with its original type and subject and the
 * value actually delivered, tagged with its source id.
 */
package net.dornerex.veiled.game.information;

import java.util.Objects;
import java.util.UUID;

public record ReceivedInformationValue(
        UUID recipient,
        ObservationType originalType,
        InformationSubject originalSubject,
        InformationValue deliveredValue,
        String sourceId) {

    public ReceivedInformationValue {
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(originalType);
        Objects.requireNonNull(originalSubject);
        Objects.requireNonNull(deliveredValue);
        Objects.requireNonNull(sourceId);
        // All fields must be non-null, and the delivered value cannot itself be a
        // RECEIVED_INFORMATION packet, so nesting is limited to one level.
        if (deliveredValue.type() == InformationValueType.RECEIVED_INFORMATION) {
            throw new IllegalArgumentException("Received information cannot contain another received-information packet");
        }
    }
}
