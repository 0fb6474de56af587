/*
 * Supplies the current arrival location, a recovery location, and the public lobby runtime once
 * ready.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Optional;

import net.dornerex.veiled.infrastructure.world.WorldLocation;

public interface LobbyDestinationProvider {
	WorldLocation currentDestination();
	WorldLocation recoveryLocation();
	Optional<PublicLobbyRuntime> readyLobby();
}
