/*
 * Named steps of resolution: information modifiers, control, protection and lethal, death effects,
 * post-lethal, night end, information.
 */
package net.dornerex.veiled.game.ability;

public enum ResolutionStep {
    INFORMATION_MODIFIERS,
    CONTROL,
    PROTECTION_AND_LETHAL,
    DEATH_EFFECTS,
    POST_LETHAL,
    NIGHT_END,
    INFORMATION
}
