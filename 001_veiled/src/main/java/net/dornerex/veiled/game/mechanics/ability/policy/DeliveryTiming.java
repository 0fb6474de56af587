package net.dornerex.veiled.game.mechanics.ability.policy;

/** Whether the effect occurs immediately or a later morning. */
public enum DeliveryTiming { IMMEDIATE, NEXT_MORNING }
