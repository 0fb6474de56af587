package net.dornerex.veiled.server.lobby;

import java.util.Objects;

/**
 * Unchecked. LobbyPreparationFailurePolicy treats it as RETRY. The stage must not be null.
 */
final class LobbyPreparationTimeoutException extends RuntimeException {
	private final LobbyPreparationStage stage;

	LobbyPreparationTimeoutException(LobbyPreparationStage stage) {
		super("Lobby preparation timed out at " + stage);
		this.stage = Objects.requireNonNull(stage);
	}

	LobbyPreparationStage stage() {
		return stage;
	}
}
