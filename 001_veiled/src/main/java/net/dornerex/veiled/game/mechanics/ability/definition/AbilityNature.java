package net.dornerex.veiled.game.mechanics.ability.definition;

/** Public nature of a granted ability. */
public enum AbilityNature {
    /** A real ability. */
    MECHANICAL,
    /** An ability that only appears to be real. */
    APPARENT
}
