/*
 * Direction around the seating: clockwise or counterclockwise.
 */
package net.dornerex.veiled.game.ability;

public enum SeatDirection {
    CLOCKWISE,
    COUNTERCLOCKWISE
}
