package net.dornerex.veiled.hosting.protocol.lan;

import java.util.Objects;
import java.util.UUID;

/**
 * Identity of a LAN destination: a dedicated server's room epoch, or a managed room's session id
 * and generation (always 0 for a dedicated key). toString is stable and used for ordering.
 */
public record LanKey(boolean managed, UUID id, long generation) {
	public LanKey {
		Objects.requireNonNull(id);
		if (generation < 0 || !managed && generation != 0) throw new IllegalArgumentException("Invalid LAN key");
	}

	@Override
	public String toString() {
		return managed ? "managed:" + id + ":" + generation : "dedicated:" + id;
	}
}
