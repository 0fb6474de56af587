/*
 * Public per-player data: identity, name, alive flag, hand state and seat index.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.HandState;

public record PlayerPublicView(UUID id, String name, boolean alive, HandState handState, int seatIndex) {}
