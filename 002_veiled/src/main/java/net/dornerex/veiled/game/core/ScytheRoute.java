/*
 * Immutable pair of a player cursor id and a seat direction.
 */
package net.dornerex.veiled.game.core;

import java.util.UUID;

import net.dornerex.veiled.game.ability.SeatDirection;

public record ScytheRoute(UUID cursor, SeatDirection direction) {
}
