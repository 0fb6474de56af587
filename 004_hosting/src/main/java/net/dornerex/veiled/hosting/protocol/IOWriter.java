package net.dornerex.veiled.hosting.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes one message body; HostingProtocol.encode turns it into bytes.
 */
@FunctionalInterface
public interface IOWriter {
	void write(DataOutputStream out) throws IOException;
}
