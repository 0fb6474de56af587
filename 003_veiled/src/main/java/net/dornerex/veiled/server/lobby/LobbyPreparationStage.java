package net.dornerex.veiled.server.lobby;

/**
 * Reported by LobbyPreparationTimeoutException as the point where preparation ran out of time.
 */
public enum LobbyPreparationStage {
	VERIFYING_ARTIFACTS,
	LOADING_CHUNKS,
	ATTACHING_SCENE
}
