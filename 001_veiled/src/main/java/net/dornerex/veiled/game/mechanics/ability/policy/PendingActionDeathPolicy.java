package net.dornerex.veiled.game.mechanics.ability.policy;

/**
 * Whether the actor's death cancels a transaction that has not yet committed.
 */
public enum PendingActionDeathPolicy {

    CANCEL_ON_DEATH,

    RESOLVE_AFTER_DEATH
}
