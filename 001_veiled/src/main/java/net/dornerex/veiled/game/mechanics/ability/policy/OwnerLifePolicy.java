package net.dornerex.veiled.game.mechanics.ability.policy;

/** Liveness required by the actor for use or queued delivery. */
public enum OwnerLifePolicy { ALIVE_ONLY, DEAD_ONLY, ALIVE_OR_DEAD, ON_DEATH_ONLY }
