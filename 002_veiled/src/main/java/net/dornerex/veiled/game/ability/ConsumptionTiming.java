/*
 * Points at which a use is consumed: selection, lock, resolution attempt or success.
 */
package net.dornerex.veiled.game.ability;

public enum ConsumptionTiming {
    ON_SELECTION,
    ON_LOCK,
    ON_RESOLUTION_ATTEMPT,
    ON_SUCCESS
}
