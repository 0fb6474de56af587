/*
 * Holds an ability's lifecycle settings in one record: when it resolves and delivers, when a use
 * is reserved and reset, the use cap, the liveness the owner and pending actions need, target
 * rechecking, and the deferred checkpoint policy.
 */
package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Objects;

import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DeferredCheckpointPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;

/**
 * Timing, use, target-liveness, and deferred-checkpoint contract.
 */
public record AbilityLifecycleSpec(
    ResolutionTiming resolutionTiming,
    ResolutionStep resolutionStep,
    DeliveryTiming deliveryTiming,
    ConsumptionTiming consumptionTiming,
    UseResetPolicy resetPolicy,
    int maximumUses,
    OwnerLifePolicy ownerLifePolicy,
    PendingActionDeathPolicy pendingDeathPolicy,
    TargetValidationPolicy targetValidationPolicy,
    DeferredCheckpointPolicy deferredCheckpointPolicy
) {
    public AbilityLifecycleSpec {
        // Only the deferred checkpoint policy is checked, failing fast with a
        // NullPointerException. Every other component passes through unchecked, including any int
        // value for maximumUses, negative or zero.
        Objects.requireNonNull(deferredCheckpointPolicy);
    }
}
