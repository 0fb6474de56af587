package net.dornerex.veiled.game.mechanics.ability.policy;

/** Whether a trigger subscription opens an input boundary. */
public enum TriggerInteraction { DEFERRED, AUTOMATIC, PROMPTED }
