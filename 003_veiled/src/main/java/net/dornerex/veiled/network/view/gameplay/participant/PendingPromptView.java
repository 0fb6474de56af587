/*
 * Describes an open prompt for one ability: its owner, target spec, visibility, choice
 * requirement, the tick at which it times out, and whether this viewer may answer. The compact
 * constructor copies concepts into an immutable set and rejects null.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;

public record PendingPromptView(
    UUID promptId,
    UUID ownerId,
    String abilityId,
    String abilityName,
    String abilityDescription,
    String presentationId,
    TargetSpec targetSpec,
    PromptVisibility visibility,
    ChoiceRequirement choiceRequirement,
    long timeoutTick,
    boolean canAnswer,
    Set<RuleConcept> concepts
) {
    public PendingPromptView {
        concepts = Set.copyOf(concepts);
    }

    public PendingPromptView(
        UUID promptId,
        UUID ownerId,
        String abilityId,
        String abilityName,
        String abilityDescription,
        String presentationId,
        TargetSpec targetSpec,
        PromptVisibility visibility,
        ChoiceRequirement choiceRequirement,
        long timeoutTick,
        boolean canAnswer
    ) {
        // Supplies an empty concept set for callers that have no rule concepts.
        this(promptId, ownerId, abilityId, abilityName, abilityDescription, presentationId, targetSpec,
            visibility, choiceRequirement, timeoutTick, canAnswer, Set.of());
    }
}
