/*
 * Checked IOException for a lobby artifact that fails integrity, optionally carrying the cause.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;

public final class LobbyArtifactIntegrityException extends IOException {
	public LobbyArtifactIntegrityException(String message) { super(message); }
	public LobbyArtifactIntegrityException(String message,Throwable cause) { super(message,cause); }
}
