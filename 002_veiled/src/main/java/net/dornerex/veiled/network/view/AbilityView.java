/*
 * Describes one ability instance for its owner's client: identity and display text, remaining
 * uses, target specification, currently selected target, night decision state, flags for locking,
 * manual use and current availability, and an auto-pass countdown in seconds.
 */
package net.dornerex.veiled.network.view;

import java.util.UUID;

import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.action.NightDecisionState;

/** Private view of one ability available now or later in this match. */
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
        int autoPassSecondsRemaining) {
    /**
     * Fields are stored exactly as given, since this record neither copies nor checks them, so a
     * null targetSpec or selectedTarget passes through.
     */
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
            boolean availableNow) {
        // Delegates to the canonical constructor with 0 auto-pass seconds, so views built through
        // this form carry no countdown.
        this(
                instanceId,
                id,
                name,
                description,
                presentationId,
                usesRemaining,
                targetSpec,
                selectedTarget,
                choiceRequirement,
                nightDecisionState,
                selectionLocked,
                manual,
                availableNow,
                0);
    }
}
