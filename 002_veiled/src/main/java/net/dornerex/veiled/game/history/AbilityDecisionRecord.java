/*
 * Records one actor's decision on an ability instance, either selected or passed, with its target.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;

public record AbilityDecisionRecord(UUID actor, UUID abilityInstanceId, String abilityId, DecisionKind kind,AbilityTarget target) {
    public enum DecisionKind {
        SELECTED,
        PASSED
    }
}
