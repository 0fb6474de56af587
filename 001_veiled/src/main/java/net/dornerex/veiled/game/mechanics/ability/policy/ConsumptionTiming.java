package net.dornerex.veiled.game.mechanics.ability.policy;

/** Boundary where an attempted use reserves its counter. */
public enum ConsumptionTiming { ON_SELECTION, ON_LOCK, ON_RESOLUTION_ATTEMPT, ON_SUCCESS }
