/*
 * One observation a player holds: its type, the subject it concerns, its value, its source, and
 * the round and phase it belongs to. Only subject is required to be non-null.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.Objects;

import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record KnowledgeView(
    ObservationType type,
    InformationSubject subject,
    InformationValue value,
    String source,
    int round,
    MatchPhase phase
) {
    public KnowledgeView {
        Objects.requireNonNull(subject);
    }
}
