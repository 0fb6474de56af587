/*
 * Bundles seven enum settings that describe when an action resolves, when its result is delivered,
 * when its use is spent, and how owner death and target validity are handled. Static factories
 * build the common presets. Each with-method returns a new record with one field replaced, so
 * presets are derived by chaining from a base factory. Every component has a distinct enum type,
 * so a misordered constructor argument fails to compile.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.ability.ConsumptionTiming;
import net.dornerex.veiled.game.ability.DeliveryTiming;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.ResolutionTiming;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;

public record ActionPolicy(ResolutionTiming resolutionTiming, ResolutionStep resolutionStep,
        DeliveryTiming deliveryTiming, ConsumptionTiming consumptionTiming, OwnerLifePolicy ownerLifePolicy,
        PendingActionDeathPolicy pendingDeathPolicy, TargetValidationPolicy targetValidationPolicy) {
    /**
     * Resolves at night end and delivers its result immediately, with the use spent on lock. It
     * still resolves if the owner dies while pending, and its target is checked at selection and
     * again at resolution.
     */
    public static ActionPolicy deferred(ResolutionStep step) {
        return new ActionPolicy(ResolutionTiming.NIGHT_END, step, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_LOCK,
                OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /**
     * Differs from deferred in two ways: its result is held until the next morning, and the
     * pending action is cancelled if its owner dies.
     */
    public static ActionPolicy information() {
        return new ActionPolicy(ResolutionTiming.NIGHT_END, ResolutionStep.INFORMATION, DeliveryTiming.NEXT_MORNING,
                ConsumptionTiming.ON_LOCK, OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.CANCEL_ON_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /**
     * Chained from information, so delivery stays NEXT_MORNING. The action now resolves even after
     * owner death, and its target is checked only at selection.
     */
    public static ActionPolicy lockedInformation() {
        return information()
                .withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH)
                .withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
    }

    /**
     * Same as deferred except the target is validated only when it is selected, not again at
     * resolution.
     */
    public static ActionPolicy lockedDeferred(ResolutionStep step) {
        return deferred(step).withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
    }

    /**
     * Resolves at once and is spent only on success, unlike the night-end presets, which spend it
     * on lock.
     */
    public static ActionPolicy immediate(ResolutionStep step) {
        return new ActionPolicy(ResolutionTiming.IMMEDIATE, step, DeliveryTiming.IMMEDIATE,
                ConsumptionTiming.ON_SUCCESS, OwnerLifePolicy.ALIVE_ONLY,
                PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /**
     * Same as immediate except that the caller picks whether the owner must be alive.
     */
    public static ActionPolicy triggered(ResolutionStep step, OwnerLifePolicy life) {
        return immediate(step).withOwnerLife(life);
    }

    /**
     * Each with-method copies the other six components unchanged into a new record and never
     * modifies the receiver.
     */
    public ActionPolicy withResolutionTiming(ResolutionTiming value) {
        return new ActionPolicy(value, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy,
                pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withResolutionStep(ResolutionStep value) {
        return new ActionPolicy(resolutionTiming, value, deliveryTiming, consumptionTiming, ownerLifePolicy,
                pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withDeliveryTiming(DeliveryTiming value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, value, consumptionTiming, ownerLifePolicy,
                pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withConsumptionTiming(ConsumptionTiming value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, value, ownerLifePolicy,
                pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withOwnerLife(OwnerLifePolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, value,
                pendingDeathPolicy, targetValidationPolicy);
    }

    public ActionPolicy withPendingDeathPolicy(PendingActionDeathPolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy,
                value, targetValidationPolicy);
    }

    public ActionPolicy withTargetValidation(TargetValidationPolicy value) {
        return new ActionPolicy(resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming, ownerLifePolicy,
                pendingDeathPolicy, value);
    }
}
