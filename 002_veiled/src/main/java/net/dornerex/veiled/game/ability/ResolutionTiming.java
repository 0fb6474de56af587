/*
 * Whether an ability resolves immediately or at night end.
 */
package net.dornerex.veiled.game.ability;

public enum ResolutionTiming {
    IMMEDIATE,
    NIGHT_END
}
