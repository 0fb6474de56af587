/*
 * Two visibility levels for an action: private or public.
 */
package net.dornerex.veiled.game.ability;

public enum ActionVisibility {
    PRIVATE,
    PUBLIC
}
