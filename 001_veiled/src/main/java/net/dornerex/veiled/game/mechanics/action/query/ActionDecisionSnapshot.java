/*
 * Carries the decision state of one ability instance within a selection window: the optional
 * chosen target and whether the decision is locked.
 */
package net.dornerex.veiled.game.mechanics.action.query;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;

public record ActionDecisionSnapshot(UUID abilityInstanceId, UUID selectionWindowId,
        NightDecisionState state, Optional<AbilityTarget> selectedTarget, boolean locked) {

    /**
     * A null Optional throws, so a missing target must be Optional.empty().
     */
    public ActionDecisionSnapshot {
        selectedTarget = Objects.requireNonNull(selectedTarget);
    }
}
