package net.dornerex.veiled.game.mechanics.ability.policy;

/** Order of resolution step for the ability. */
public enum ResolutionStep {
    /**
     * Declaration order is the step order, and ordinal() and compareTo follow it.
     */
    INFORMATION_MODIFIERS,
    CONTROL,
    PROTECTION_AND_LETHAL,
    DEATH_EFFECTS,
    POST_LETHAL,
    NIGHT_END,
    INFORMATION
}
