/*
 * Immutable per-player row of a room view: identity, join state, connection, inclusion, lobby
 * presence, readiness and whether readying is allowed.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.UUID;

import net.dornerex.veiled.connection.JoinState;

public record RoomPlayerView(
        UUID playerId, String name, JoinState state, boolean online, boolean included,
        LobbyPresence presence, ReadyState readiness, boolean maySetReady) {
}
