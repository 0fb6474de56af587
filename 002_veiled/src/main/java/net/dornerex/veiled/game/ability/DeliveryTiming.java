/*
 * When a result is delivered: immediately or the next morning.
 */
package net.dornerex.veiled.game.ability;

public enum DeliveryTiming {
    IMMEDIATE,
    NEXT_MORNING
}
