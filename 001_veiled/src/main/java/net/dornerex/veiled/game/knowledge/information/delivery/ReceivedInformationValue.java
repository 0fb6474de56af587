/*
 * Record of information relayed to a recipient: the original observation's type and subject, the
 * delivered value and a source id. Validation makes packets nest at most one level, because a
 * delivered value of type RECEIVED_INFORMATION is refused.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;

/**
 * Information value passed on to a recipient. It may not wrap another received-information value.
 */
public record ReceivedInformationValue(
        UUID recipient,
        ObservationType originalType,
        InformationSubject originalSubject,
        InformationValue deliveredValue,
        String sourceId) {
    public ReceivedInformationValue {
        // Each check throws NullPointerException, so no instance ever holds a null component.
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(originalType);
        Objects.requireNonNull(originalSubject);
        Objects.requireNonNull(deliveredValue);
        Objects.requireNonNull(sourceId);

        if (deliveredValue.type() == InformationValueType.RECEIVED_INFORMATION) {
            throw new IllegalArgumentException(
                    "Received information cannot contain another received-information packet");
        }
    }
}
