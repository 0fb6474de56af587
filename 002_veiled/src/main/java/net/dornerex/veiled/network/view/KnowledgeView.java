/*
 * Records one observed fact: the kind of observation, its subject and value, its source, and the
 * round and phase it belongs to.
 */
package net.dornerex.veiled.network.view;

import java.util.Objects;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.ObservationType;

/** One observed information fact. */
public record KnowledgeView(
        ObservationType type,
        InformationSubject subject,
        InformationValue value,
        String source,
        int round,
        MatchPhase phase) {
    public KnowledgeView {
        // Only the subject is required; type, value, source and phase may be null.
        Objects.requireNonNull(subject);
    }
}
