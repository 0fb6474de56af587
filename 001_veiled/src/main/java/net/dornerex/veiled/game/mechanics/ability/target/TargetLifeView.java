package net.dornerex.veiled.game.mechanics.ability.target;

/** Declares which state informs a target's life requirement. */
public enum TargetLifeView {
    AUTHORITATIVE,
    /**
     * Both validator entry points pass the spec's view into the context.
     */
    PUBLIC
}
