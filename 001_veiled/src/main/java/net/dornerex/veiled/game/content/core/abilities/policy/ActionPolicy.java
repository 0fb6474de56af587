/*
 * An immutable record that bundles seven enum settings: when an action resolves and at which step,
 * when its results are delivered, when its charge is spent, whether the owner must be alive, what
 * happens if the owner dies while the action is pending, and when targets are checked. The static
 * factories build the common presets. The with* methods derive variants by copying every field and
 * replacing one, so presets are composed by chaining. Because records are immutable, one preset
 * instance can be shared by many callers without being changed.
 */
package net.dornerex.veiled.game.content.core.abilities.policy;

import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;

/** Describes an action's timing and eligibility policy without encoding ability behavior. */
public record ActionPolicy(ResolutionTiming resolutionTiming, ResolutionStep resolutionStep, DeliveryTiming deliveryTiming, ConsumptionTiming consumptionTiming, OwnerLifePolicy ownerLifePolicy,
                           PendingActionDeathPolicy pendingDeathPolicy, TargetValidationPolicy targetValidationPolicy) {

    /** Returns the common deferred-night policy with the given resolution step. */
    public static ActionPolicy deferred(ResolutionStep step) {
        // Unlike information(), results are delivered at once and a pending action still resolves
        // if its owner dies before night end. The charge is spent when the action locks, not when
        // it succeeds.
        return new ActionPolicy(ResolutionTiming.NIGHT_END, step, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_LOCK, OwnerLifePolicy.ALIVE_ONLY,
                                PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /** Returns the common deferred information policy. */
    public static ActionPolicy information() {
        // The step is fixed to INFORMATION rather than passed in. Results wait until the next
        // morning, and a pending action is cancelled if its owner dies first.
        return new ActionPolicy(ResolutionTiming.NIGHT_END, ResolutionStep.INFORMATION, DeliveryTiming.NEXT_MORNING, ConsumptionTiming.ON_LOCK, OwnerLifePolicy.ALIVE_ONLY,
                                PendingActionDeathPolicy.CANCEL_ON_DEATH, TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /** Returns an information policy that still resolves after the actor's death and validates its target only at selection. */
    public static ActionPolicy lockedInformation() {
        // Chaining yields NIGHT_END, INFORMATION, NEXT_MORNING, ON_LOCK, ALIVE_ONLY,
        // RESOLVE_AFTER_DEATH and SELECTION_ONLY. That is information() with only its last two
        // fields swapped.
        return information().withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH).withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
    }

    /** Returns a deferred policy whose target is validated only at selection. */
    public static ActionPolicy lockedDeferred(ResolutionStep step) {
        // Equal to deferred(step) except that the target is not rechecked when the action
        // resolves.
        return deferred(step).withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
    }

    /** Returns an immediately resolved policy that is consumed on success. */
    public static ActionPolicy immediate(ResolutionStep step) {
        // This is the only factory that resolves at once and spends the charge on success rather
        // than on lock. A failed immediate use therefore keeps its charge.
        return new ActionPolicy(ResolutionTiming.IMMEDIATE, step, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, OwnerLifePolicy.ALIVE_ONLY,
                                PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /** Returns an immediate trigger policy with an explicit owner-life requirement. */
    public static ActionPolicy triggered(ResolutionStep step, OwnerLifePolicy life) {
        // Only the owner-life field differs from immediate(step): the caller's value replaces
        // ALIVE_ONLY.
        return immediate(step).withOwnerLife(life);
    }

    /**
     * Each with* method passes the other six components through unchanged and returns a new
     * record, leaving the receiver as it was. Chained calls apply left to right, and a later call
     * on the same field overrides an earlier one.
     */
    public ActionPolicy withResolutionTiming(ResolutionTiming value) {
        return new ActionPolicy(value, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withResolutionStep(ResolutionStep value) {
        return new ActionPolicy(resolutionTiming, value, deliveryTiming, consumptionTiming, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withDeliveryTiming(DeliveryTiming value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, value, consumptionTiming, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withConsumptionTiming(ConsumptionTiming value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, value, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withOwnerLife(OwnerLifePolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, value, pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withPendingDeathPolicy(PendingActionDeathPolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy, value, targetValidationPolicy);
    }

    public ActionPolicy withTargetValidation(TargetValidationPolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy, pendingDeathPolicy, value);
    }
}
