/*
 * Immutable pair of a cursor player id and a seat direction.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.SeatDirection;

public record ScytheRoute(UUID cursor, SeatDirection direction) {}
