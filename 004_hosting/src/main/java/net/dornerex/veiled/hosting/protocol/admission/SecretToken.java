package net.dornerex.veiled.hosting.protocol.admission;

import java.util.Objects;

/**
 * A relay ticket: 32 random bytes as unpadded URL-safe Base64, so exactly 43 characters. toString
 * keeps the value out of logs.
 */
public final class SecretToken {
	private final String value;

	public SecretToken(String value) {
		Objects.requireNonNull(value);
		if (!value.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("Invalid secret token");
		this.value = value;
	}

	public String wireValue() {
		return value;
	}

	@Override
	public String toString() {
		return "SecretToken[redacted]";
	}
}
