/*
 * Describes one ability instance as its owner sees it. It carries identity and text, uses left,
 * the target spec and current selection, the night decision state and lock, whether it is usable
 * now, and how many seconds remain before it auto-passes. Two shorter constructors fill trailing
 * defaults and chain down to the canonical one.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;

public record AbilityView(
    UUID instanceId,
    String id,
    String name,
    String description,
    String presentationId,
    int usesRemaining,
    TargetSpec targetSpec,
    AbilityTargetData selectedTarget,
    ChoiceRequirement choiceRequirement,
    NightDecisionState nightDecisionState,
    boolean selectionLocked,
    boolean manual,
    boolean availableNow,
    int autoPassSecondsRemaining,
    Set<RuleConcept> concepts
) {
    public AbilityView {
        // Set.copyOf makes the rule concepts immutable and throws on a null set or a null element,
        // so callers must pass Set.of() rather than null.
        concepts = Set.copyOf(concepts);
    }

    public AbilityView(
        UUID instanceId,
        String id,
        String name,
        String description,
        String presentationId,
        int usesRemaining,
        TargetSpec targetSpec,
        AbilityTargetData selectedTarget,
        ChoiceRequirement choiceRequirement,
        NightDecisionState nightDecisionState,
        boolean selectionLocked,
        boolean manual,
        boolean availableNow,
        int autoPassSecondsRemaining
    ) {
        // Defaults concepts to an empty set.
        this(instanceId, id, name, description, presentationId, usesRemaining, targetSpec, selectedTarget,
            choiceRequirement, nightDecisionState, selectionLocked, manual, availableNow, autoPassSecondsRemaining, Set.of());
    }

    public AbilityView(
        UUID instanceId,
        String id,
        String name,
        String description,
        String presentationId,
        int usesRemaining,
        TargetSpec targetSpec,
        AbilityTargetData selectedTarget,
        ChoiceRequirement choiceRequirement,
        NightDecisionState nightDecisionState,
        boolean selectionLocked,
        boolean manual,
        boolean availableNow
    ) {
        // Defaults autoPassSecondsRemaining to 0, then reaches the empty concept set through the
        // constructor above.
        this(instanceId, id, name, description, presentationId, usesRemaining, targetSpec, selectedTarget,
            choiceRequirement, nightDecisionState, selectionLocked, manual, availableNow, 0);
    }
}
