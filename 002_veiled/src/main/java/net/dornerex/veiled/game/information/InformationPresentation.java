/*
 * Record describing how one information source is shown: its value type, sentence kind and key,
 * delivery timing, whether a target player appears, an optional candidate archetype and a label
 * translation key.
 */
package net.dornerex.veiled.game.information;

import java.util.Objects;

import net.dornerex.veiled.game.ability.DeliveryTiming;
import net.dornerex.veiled.game.role.RoleArchetype;

public record InformationPresentation(
        InformationValueType valueType,
        SentenceKind kind,
        String sentenceKey,
        DeliveryTiming deliveryTiming,
        boolean usesTargetPlayer,
        RoleArchetype candidateArchetype,
        String sourceLabelTranslationKey) {

    /**
     * Only the label is checked for null; candidateArchetype, for example, is null in most table
     * entries.
     */
    public InformationPresentation {
        Objects.requireNonNull(sourceLabelTranslationKey);
    }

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
        RECEIVED_INFORMATION
    }
}
