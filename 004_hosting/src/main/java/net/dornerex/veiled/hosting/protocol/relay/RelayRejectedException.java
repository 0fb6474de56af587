/*
 * Carries a relay rejection as an IOException, keeping the rejection code, the suggested retry
 * delay in milliseconds and the id of the rejected operation, with the code also placed in the
 * message.
 */
package net.dornerex.veiled.hosting.protocol.relay;

import java.io.IOException;
import java.util.UUID;

public final class RelayRejectedException extends IOException {
	private final String code;
	private final long retryAfterMillis;
	private final UUID operationId;

	public RelayRejectedException(String code, long retryAfterMillis, UUID operationId) {
		super("Relay operation rejected: " + code);
		this.code = code;
		this.retryAfterMillis = retryAfterMillis;
		this.operationId = operationId;
	}

	public String code() {
		return code;
	}

	public long retryAfterMillis() {
		return retryAfterMillis;
	}

	public UUID operationId() {
		return operationId;
	}
}
