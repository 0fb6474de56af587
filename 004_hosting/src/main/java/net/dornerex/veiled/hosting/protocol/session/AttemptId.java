/*
 * Wraps a UUID identifying an attempt, rejecting null at construction.
 */
package net.dornerex.veiled.hosting.protocol.session;

import java.util.Objects;
import java.util.UUID;

public record AttemptId(UUID value) {
	public AttemptId {
		Objects.requireNonNull(value);
	}
}
