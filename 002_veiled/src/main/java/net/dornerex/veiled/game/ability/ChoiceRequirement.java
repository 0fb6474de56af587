/*
 * Whether a choice for an ability is optional or required.
 */
package net.dornerex.veiled.game.ability;

public enum ChoiceRequirement {
    OPTIONAL,
    REQUIRED
}
