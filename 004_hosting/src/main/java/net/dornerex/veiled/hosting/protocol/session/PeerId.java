/*
 * Wraps a UUID identifying a peer, rejecting null at construction.
 */
package net.dornerex.veiled.hosting.protocol.session;

import java.util.Objects;
import java.util.UUID;

public record PeerId(UUID value) {
	public PeerId {
		Objects.requireNonNull(value);
	}
}
