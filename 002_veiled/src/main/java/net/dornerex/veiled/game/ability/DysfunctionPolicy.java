/*
 * Policies for a dysfunctioning ability: no effect, unreliable information, or unaffected.
 */
package net.dornerex.veiled.game.ability;

public enum DysfunctionPolicy {
    NO_EFFECT,
    UNRELIABLE_INFORMATION,
    UNAFFECTED
}
