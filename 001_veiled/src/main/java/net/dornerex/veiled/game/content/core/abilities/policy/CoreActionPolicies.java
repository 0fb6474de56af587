package net.dornerex.veiled.game.content.core.abilities.policy;

import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;

/** Shared policy constants. */
public final class CoreActionPolicies {

    /**
     * This class is not meant to be instantiated. Each constant is built once, and callers then
     * derive copies through the with-methods.
     */
    private CoreActionPolicies() {
    }

    /** Information that still resolves after the actor's death and validates its target only at selection. */
    public static final ActionPolicy LOCKED_INFORMATION = ActionPolicy.information()
            .withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH).withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);

    /** Deferred `POST_LETHAL` action that still resolves after the actor's death and validates its target only at selection. */
    public static final ActionPolicy LOCKED_POST_LETHAL = ActionPolicy.deferred(ResolutionStep.POST_LETHAL)
            .withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH).withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
}
