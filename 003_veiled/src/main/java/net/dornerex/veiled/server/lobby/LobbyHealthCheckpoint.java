/*
 * The compact constructor rejects non-positive generations, other policy revisions, non-positive
 * required intervals and observations shorter than required, so every instance proves the interval
 * under the current policy.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Objects;
import java.util.UUID;

/** Immutable proof that one lobby generation stayed healthy for the required interval. */
public record LobbyHealthCheckpoint(UUID installationId,long generation,int policyRevision,long observedHealthyNanos,long requiredHealthyNanos,PrimaryLobbyHostContract hostValidation) {
	public static final int POLICY_REVISION=1;
	public LobbyHealthCheckpoint {
		Objects.requireNonNull(installationId); Objects.requireNonNull(hostValidation);
		if (generation<=0 || policyRevision!=POLICY_REVISION || requiredHealthyNanos<=0 || observedHealthyNanos<requiredHealthyNanos) throw new IllegalArgumentException("Invalid primary lobby health checkpoint");
	}
}
