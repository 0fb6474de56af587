/*
 * Two-valued trigger setting, AUTOMATIC or PROMPTED, holding no logic itself.
 */
package net.dornerex.veiled.game.ability;

public enum TriggerInteraction {
    AUTOMATIC,
    PROMPTED
}
