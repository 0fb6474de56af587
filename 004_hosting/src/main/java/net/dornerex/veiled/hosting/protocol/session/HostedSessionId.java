/*
 * Wraps a UUID identifying a hosted session, rejecting null at construction.
 */
package net.dornerex.veiled.hosting.protocol.session;

import java.util.Objects;
import java.util.UUID;

public record HostedSessionId(UUID value) {
	public HostedSessionId {
		Objects.requireNonNull(value);
	}
}
