/*
 * Keeps a logical match tick that advances by elapsed server ticks except while paused. It must be
 * initialized once before use; pause and resume sample first, so time up to the call is counted
 * under the old state.
 */
package net.dornerex.veiled.game.participant.admin;

/** Logical match time that follows server ticks but stands still while paused. */
public final class MatchClock {
	private boolean initialized;
	private boolean paused;
	private long serverSample;
	private long logicalTick;

	public void initialize(long tick) {
		if (initialized) throw new IllegalStateException("Match clock already initialized");
		initialized = true;
		logicalTick = tick;
		serverSample = tick;
	}

	public boolean initialized() {
		return initialized;
	}

	public long sample(long serverTick) {
		if (!initialized) throw new IllegalStateException("Match clock is not initialized");
		// A backward server clock would give negative elapsed time, so it is refused instead of
		// rewinding match time.
		if (serverTick < serverSample) throw new IllegalArgumentException("Server clock moved backwards");
		long serverElapsed = Math.subtractExact(serverTick, serverSample);
		// Logical tick 100 sampled at server 100, then server 130: 130 when running, still 100
		// when paused. The server sample moves to 130 either way, so paused ticks are never
		// counted after a resume.
		long next = paused ? logicalTick : Math.addExact(logicalTick, serverElapsed);
		serverSample = serverTick;
		logicalTick = next;
		return next;
	}

	public boolean pause(long serverTick) {
		sample(serverTick);
		if (paused) return false;
		paused = true;
		return true;
	}

	public boolean resume(long serverTick) {
		sample(serverTick);
		if (!paused) return false;
		paused = false;
		return true;
	}

	public long now() {
		return logicalTick;
	}

	public boolean paused() {
		return paused;
	}
}
