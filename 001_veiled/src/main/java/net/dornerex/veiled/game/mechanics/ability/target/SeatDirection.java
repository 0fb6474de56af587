/*
 * The two ways around the seats a direction target may go.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

public enum SeatDirection {
    CLOCKWISE,
    COUNTERCLOCKWISE
}
