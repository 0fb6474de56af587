/*
 * Which view of life status target checks use: authoritative or public.
 */
package net.dornerex.veiled.game.ability;

public enum TargetLifeView {
    AUTHORITATIVE,
    PUBLIC
}
