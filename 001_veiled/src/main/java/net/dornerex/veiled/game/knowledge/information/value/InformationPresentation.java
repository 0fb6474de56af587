/*
 * Describes how one kind of information result is worded and delivered: its value type, the
 * sentence shape from SentenceKind, a sentence key, its delivery timing and a source label
 * translation key.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.Objects;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;

public record InformationPresentation(
        InformationValueType valueType,
        SentenceKind kind,
        String sentenceKey,
        DeliveryTiming deliveryTiming,
        boolean usesTargetPlayer,
        RoleArchetype candidateArchetype,
        String sourceLabelTranslationKey) {
    public enum SentenceKind {
        ROLE,
        CANDIDATE_ROLE,
        INTEGER,
        PLAYER_ROLE_PAIRS,
        ROLE_LIST,
        BOOLEAN,
        ROLE_PAIR,
        PLAYER_PAIR,
        GRIMOIRE,
        PLAYER,
        PLAYER_TRIPLE,
        COUNT_SENTENCE,
        RECEIVED_INFORMATION,
        VOTE_AUDIT,
        PLAYER_LIST,
        ACTION_NAME,
        ARCHETYPE,
        TEAM
    }

    /**
     * Only the source label key is checked; the other components, such as candidateArchetype, are
     * accepted even when null.
     */
    public InformationPresentation {
        Objects.requireNonNull(sourceLabelTranslationKey);
    }
}
