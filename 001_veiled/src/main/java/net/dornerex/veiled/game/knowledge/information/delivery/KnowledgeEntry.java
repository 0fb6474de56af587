/*
 * Immutable record of one piece of knowledge a player holds: the delivered value, the source
 * ability, the round and phase, and the values that were plausible.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record KnowledgeEntry(
        ObservationType type,
        InformationSubject subject,
        InformationValue value,
        String source,
        int round,
        MatchPhase phase,
        List<InformationValue> plausibleValues) {
    /**
     * The subject must be non-null. plausibleValues is copied, which rejects a null list or null
     * elements.
     */
    public KnowledgeEntry {
        Objects.requireNonNull(subject);
        plausibleValues = List.copyOf(plausibleValues);
    }

    /**
     * Without alternatives, the plausible list holds only the value itself.
     */
    public KnowledgeEntry(ObservationType type, InformationSubject subject, InformationValue value,
            String source, int round, MatchPhase phase) {
        this(type, subject, value, source, round, phase, List.of(value));
    }

    /** Player identities become exact player subjects at round zero. */
    public KnowledgeEntry(ObservationType type, UUID targetPlayer, InformationValue value, String source) {
        this(type, InformationSubject.of(targetPlayer), value, source, 0, MatchPhase.STARTING);
    }

    /**
     * The string is wrapped as a text value, otherwise the same as the overload above.
     */
    public KnowledgeEntry(ObservationType type, UUID targetPlayer, String value, String source) {
        this(type, InformationSubject.of(targetPlayer), InformationValue.text(value), source, 0, MatchPhase.STARTING);
    }
}
