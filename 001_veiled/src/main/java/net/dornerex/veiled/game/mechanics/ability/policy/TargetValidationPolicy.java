package net.dornerex.veiled.game.mechanics.ability.policy;

/**
 * Controls whether a target is checked only when picked or checked again before the ability resolves.
 */
public enum TargetValidationPolicy {

    SELECTION_ONLY,

    SELECTION_AND_RESOLUTION
}
