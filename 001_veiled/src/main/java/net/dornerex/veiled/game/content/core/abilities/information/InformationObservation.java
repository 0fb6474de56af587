/*
 * Submits a modifiable observation whose observation type is chosen from the value's type, for
 * resolvers in this package.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;

final class InformationObservation {
    private InformationObservation() {}

    static void observe(ResolutionAccumulator out, UUID observer, InformationSubject subject,
                        InformationValue value, InformationRecipientPolicy recipients,
                        InformationDomain domain) {
        // A yesNo value becomes BOOLEAN_RESULT and an integer becomes COUNT_RESULT. Any other
        // value type falls to CUSTOM, so a new value type needs its own case here to get a
        // dedicated observation type.
        ObservationType type = switch (value.type()) {
            case BOOLEAN -> ObservationType.BOOLEAN_RESULT;
            case INTEGER -> ObservationType.COUNT_RESULT;
            default -> ObservationType.CUSTOM;
        };
        out.observe(ObservationRequest.modifiable(observer, subject, type, value, recipients, domain));
    }
}
