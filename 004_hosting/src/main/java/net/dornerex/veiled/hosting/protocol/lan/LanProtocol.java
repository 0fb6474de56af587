package net.dornerex.veiled.hosting.protocol.lan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;

/**
 * Legacy LAN discovery datagrams. Every datagram starts with the magic "VLAN", a version byte (1
 * here, 2 for LanListingCodec) and a kind byte; the rest is the body, at most 1,400 bytes in all.
 * <p>
 * Kind 21 (announcement) and 23 (probe reply) carry: session key, host name, compatibility,
 * readiness byte, map name, archive SHA-256, accepting flag, lease expiry in epoch milliseconds,
 * game port and probe port (unsigned 16-bit), and for 23 the probe's nonce. Kind 22 (probe) is the
 * session key and a nonce, zero-padded to exactly 1,200 bytes.
 */
public final class LanProtocol {
	static final int MAGIC = 0x564C414E;
	static final int MAX_DATAGRAM = 1_400;
	private static final int VERSION = 1;

	private LanProtocol() {
	}

	public static byte[] announcement(int kind, SessionDescriptor descriptor, int gamePort, int probePort, UUID nonce)
			throws IOException {
		if (kind != 21 && kind != 23 || kind == 21 != (nonce == null)) {
			throw new IllegalArgumentException("Invalid LAN announcement kind");
		}
		var bytes = HostingProtocol.encode(out -> {
			header(out, VERSION, kind);
			HostingProtocol.session(out, descriptor.key());
			HostingProtocol.text(out, descriptor.hostDisplayName(), 128);
			HostingProtocol.compatibility(out, descriptor.compatibility());
			readiness(out, descriptor.readiness());
			HostingProtocol.text(out, descriptor.mapDisplayName(), 128);
			HostingProtocol.text(out, descriptor.archiveSha256(), 64);
			out.writeBoolean(descriptor.acceptingPlayers());
			out.writeLong(descriptor.leaseExpiresAt().toEpochMilli());
			port(out, gamePort);
			port(out, probePort);
			if (nonce != null) HostingProtocol.uuid(out, nonce);
		});
		if (bytes.length > MAX_DATAGRAM) throw new IOException("LAN datagram limit");
		return bytes;
	}

	/** Checks the header and returns the kind with the remaining body. */
	public static RelayFrame decode(byte[] datagram) throws IOException {
		return frame(datagram, VERSION);
	}

	static RelayFrame frame(byte[] datagram, int version) throws IOException {
		if (datagram.length < 6 || datagram.length > MAX_DATAGRAM) throw new IOException("LAN datagram limit");
		var header = ByteBuffer.wrap(datagram);
		if (header.getInt() != MAGIC || (header.get() & 0xFF) != version) throw new IOException("Not a Veiled LAN datagram");
		return new RelayFrame(header.get() & 0xFF, Arrays.copyOfRange(datagram, 6, datagram.length));
	}

	static void header(DataOutput out, int version, int kind) throws IOException {
		out.writeInt(MAGIC);
		out.writeByte(version);
		out.writeByte(kind);
	}

	static void port(DataOutput out, int port) throws IOException {
		if (port < 1 || port > 0xFFFF) throw new IllegalArgumentException("Invalid port");
		out.writeShort(port);
	}

	/** The seven readiness flags as bits 0 to 6, in component order. */
	static void readiness(DataOutput out, JoinReadiness value) throws IOException {
		boolean[] flags = {value.serverPublished(), value.admissionsReady(), value.contentReady(), value.mapCommitted(),
				value.voiceReady(), value.relayControlReady(), value.relayDataReady()};
		int mask = 0;
		for (int bit = 0; bit < flags.length; bit++) if (flags[bit]) mask |= 1 << bit;
		out.writeByte(mask);
	}

	static JoinReadiness readiness(DataInput in) throws IOException {
		int mask = in.readUnsignedByte();
		if (mask > 0x7F) throw new IOException("Invalid readiness");
		return new JoinReadiness((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0,
				(mask & 16) != 0, (mask & 32) != 0, (mask & 64) != 0);
	}
}
