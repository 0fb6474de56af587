/*
 * Pairs a frame kind with its body bytes, cloning the body on entry and on each body() call, while
 * input() reads the held array directly and toString leaves the body out.
 */
package net.dornerex.veiled.hosting.protocol.relay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public record RelayFrame(int kind, byte[] body) {
	public RelayFrame {
		body = body.clone();
	}

	public byte[] body() {
		return body.clone();
	}

	public DataInputStream input() {
		return new DataInputStream(new ByteArrayInputStream(body));
	}

	@Override
	public String toString() {
		return "RelayFrame[kind=" + kind + "]";
	}
}
