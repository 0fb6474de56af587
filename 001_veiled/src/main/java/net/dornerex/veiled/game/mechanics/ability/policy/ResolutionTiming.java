package net.dornerex.veiled.game.mechanics.ability.policy;

/** Timing for when the ability resolves. */
public enum ResolutionTiming { IMMEDIATE, NIGHT_LOCK, NIGHT_END }
