package net.dornerex.veiled.game.mechanics.ability.policy;

/** Effect of a dysfunction against an otherwise normal ability. */
public enum DysfunctionPolicy { NO_EFFECT, UNRELIABLE_INFORMATION, UNAFFECTED }
