/*
 * One player's entry in the public player list: identity, name, alive flag, hand state and seat.
 */
package net.dornerex.veiled.network.view;

import java.util.UUID;

import net.dornerex.veiled.game.meeting.HandState;

public record PlayerPublicView(UUID id, String name, boolean alive, HandState handState, int seatIndex) {

}
