/*
 * Tracks one lobby generation at a time and emits a single checkpoint once successful ticks span
 * the required interval. begin resets tracking and retire stops it until the next begin. The first
 * successful tick starts the clock: with 10s required, ticks at 3s and 13s emit a checkpoint
 * observing 10s, and later ticks emit nothing.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

final class LobbyHealthTracker {
	private final long requiredNanos;
	private UUID installation;
	private long generation;
	private PrimaryLobbyHostContract host;
	private Long healthySince;
	private boolean emitted;

	LobbyHealthTracker(long requiredNanos) { if (requiredNanos<=0) throw new IllegalArgumentException("Positive lobby health interval required"); this.requiredNanos=requiredNanos; }
	void begin(UUID installationId,long generation,PrimaryLobbyHostContract host) { this.installation=Objects.requireNonNull(installationId); this.generation=generation; this.host=Objects.requireNonNull(host); healthySince=null; emitted=false; }
	void retire() { installation=null; healthySince=null; }
	Optional<LobbyHealthCheckpoint> successfulTick(long elapsedNanos) {
		if (installation==null || emitted) return Optional.empty();
		if (healthySince==null) healthySince=elapsedNanos;
		long observed=elapsedNanos-healthySince;
		if (observed<requiredNanos) return Optional.empty();
		emitted=true;
		return Optional.of(new LobbyHealthCheckpoint(installation,generation,LobbyHealthCheckpoint.POLICY_REVISION,observed,requiredNanos,host));
	}
}
