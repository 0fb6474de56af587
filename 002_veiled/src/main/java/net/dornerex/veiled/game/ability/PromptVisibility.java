/*
 * Whether a prompt is shown privately or publicly.
 */
package net.dornerex.veiled.game.ability;

public enum PromptVisibility {
    PRIVATE,
    PUBLIC
}
