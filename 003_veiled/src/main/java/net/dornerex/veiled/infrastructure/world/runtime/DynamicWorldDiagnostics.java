/*
 * Immutable snapshot of backend counts, per-runtime states and the recovery state, as returned by
 * the backend's diagnostics method.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.util.List;

public record DynamicWorldDiagnostics(
	int activeRuntimes,
	int preparingRuntimes,
	int sourceSnapshots,
	int registeredRuntimeLevels,
	int releasedAwaitingCollection,
	List<RuntimeDiagnostic> runtimes,
	String recoveryState
) {
	/**
	 * Six-argument form for callers with no recovery state, which records the string UNKNOWN.
	 */
	public DynamicWorldDiagnostics(
		int activeRuntimes,
		int preparingRuntimes,
		int sourceSnapshots,
		int registeredRuntimeLevels,
		int releasedAwaitingCollection,
		List<RuntimeDiagnostic> runtimes
	) {
		this(
			activeRuntimes,
			preparingRuntimes,
			sourceSnapshots,
			registeredRuntimeLevels,
			releasedAwaitingCollection,
			runtimes,
			"UNKNOWN"
		);
	}

	public record RuntimeDiagnostic(
		String id,
		String releaseState,
		int players,
		int loadedChunks,
		boolean activeTickets
	) {
	}
}
