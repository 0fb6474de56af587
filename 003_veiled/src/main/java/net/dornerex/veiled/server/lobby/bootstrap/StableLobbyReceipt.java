/*
 * Durable record of a primary lobby installation that passed health checks, with the operation,
 * generation and health policy under which it was accepted.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;

record StableLobbyReceipt(
		PrimaryLobbyReceipt installation,
		UUID operationId,
		long generation,
		int policyRevision,
		long requiredHealthyNanos,
		PrimaryLobbyHostContract hostValidation
) {
	StableLobbyReceipt {
		Objects.requireNonNull(installation);
		Objects.requireNonNull(operationId);
		Objects.requireNonNull(hostValidation);
		// Generation starts at 1, and the policy revision and required healthy time must be
		// positive. A zero or negative value is rejected here.
		if (generation < 1 || policyRevision <= 0 || requiredHealthyNanos <= 0)
			throw new IllegalArgumentException("Invalid durable primary lobby health policy");
	}
}
