/*
 * Encodes and decodes the three rich LAN discovery datagrams. It relies on HostingProtocol for
 * numbers, texts, session keys and compatibility, and on LanProtocol for the header, ports and
 * readiness. Each writer builds the whole body in memory; announcements and replies are then
 * checked against the datagram limit, while queries are padded up to it. decode reads by the kind
 * the frame reports, requires the body to be consumed exactly, and turns any record validation
 * failure into an IOException. The private key and listing pairs must write and read fields in the
 * same order.
 */
package net.dornerex.veiled.hosting.protocol.lan;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;

/**
 * Rich LAN discovery datagrams: the LanProtocol header with version 2, then by kind
 * <ul>
 * <li>1 announcement: game port, probe port, listing;</li>
 * <li>2 query: key, nonce, zero padding to exactly 1,400 bytes, so no reply can be larger;</li>
 * <li>3 reply: nonce, game port, probe port, listing.</li>
 * </ul>
 * A listing is: route (byte 0 + room epoch, or byte 1 + session key + archive SHA-256), revision,
 * host name, map flag and name, compatibility, readiness byte, connected, capacity and free
 * external slots (ints), arrival hint byte and accepting flag. A key is byte 0 + id for a
 * dedicated destination or byte 1 + id + generation for a managed one.
 */
public final class LanListingCodec {
	private static final int VERSION = 2;
	private static final int QUERY_BYTES = LanProtocol.MAX_DATAGRAM;

	private LanListingCodec() {
	}

	/** A decoded datagram. Queries have no listing and zero ports; announcements have no nonce. */
	public record Packet(int kind, LanKey key, UUID nonce, int gamePort, int probePort, LanListing listing) {
	}

	public static byte[] announcement(LanListing listing, int gamePort, int probePort) throws IOException {
		return datagram(HostingProtocol.encode(out -> {
			LanProtocol.header(out, VERSION, 1);
			LanProtocol.port(out, gamePort);
			LanProtocol.port(out, probePort);
			listing(out, listing);
		}));
	}

	public static byte[] query(LanKey key, UUID nonce) throws IOException {
		var body = HostingProtocol.encode(out -> {
			LanProtocol.header(out, VERSION, 2);
			key(out, key);
			HostingProtocol.uuid(out, nonce);
		});
		// copyOf appends zero bytes up to QUERY_BYTES. decode requires both that exact size and
		// that every padding byte be zero.
		return Arrays.copyOf(body, QUERY_BYTES);
	}

	public static byte[] reply(LanListing listing, UUID nonce, int gamePort, int probePort) throws IOException {
		return datagram(HostingProtocol.encode(out -> {
			LanProtocol.header(out, VERSION, 3);
			HostingProtocol.uuid(out, nonce);
			LanProtocol.port(out, gamePort);
			LanProtocol.port(out, probePort);
			listing(out, listing);
		}));
	}

	public static Packet decode(byte[] datagram) throws IOException {
		var frame = LanProtocol.frame(datagram, VERSION);
		try (var in = frame.input()) {
			var packet = switch (frame.kind()) {
				case 1 -> {
					int game = in.readUnsignedShort(), probe = in.readUnsignedShort();
					var listing = listing(in);
					yield new Packet(1, listing.key(), null, game, probe, listing);
				}
				case 2 -> {
					var key = key(in);
					var nonce = HostingProtocol.uuid(in);
					// The size is checked only after key and nonce are read, and the loop then
					// consumes all padding, so end below finds nothing left.
					if (datagram.length != QUERY_BYTES) throw new IOException("Invalid LAN query size");
					while (in.available() > 0) if (in.readByte() != 0) throw new IOException("Invalid LAN query padding");
					yield new Packet(2, key, nonce, 0, 0, null);
				}
				case 3 -> {
					var nonce = HostingProtocol.uuid(in);
					int game = in.readUnsignedShort(), probe = in.readUnsignedShort();
					var listing = listing(in);
					yield new Packet(3, listing.key(), nonce, game, probe, listing);
				}
				default -> throw new IOException("Unknown LAN packet kind");
			};
			HostingProtocol.end(in);
			// Announcements and replies must give both ports as non-zero. Queries carry no ports,
			// so their zero ports pass.
			if (frame.kind() != 2 && (packet.gamePort() == 0 || packet.probePort() == 0)) throw new IOException("Invalid LAN port");
			return packet;
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid LAN packet", invalid);
		}
	}

	private static byte[] datagram(byte[] bytes) throws IOException {
		// The limit is checked after encoding, so an oversized listing fails here rather than
		// being sent cut short.
		if (bytes.length > LanProtocol.MAX_DATAGRAM) throw new IOException("LAN datagram limit");
		return bytes;
	}

	private static void key(DataOutput out, LanKey key) throws IOException {
		out.writeBoolean(key.managed());
		HostingProtocol.uuid(out, key.id());
		// The generation is written only for managed keys. The reader below uses the same flag to
		// decide whether to read it.
		if (key.managed()) out.writeLong(key.generation());
	}

	private static LanKey key(DataInput in) throws IOException {
		boolean managed = in.readBoolean();
		// A dedicated key reads no generation and gets 0, as LanKey requires.
		return new LanKey(managed, HostingProtocol.uuid(in), managed ? in.readLong() : 0);
	}

	private static void listing(DataOutput out, LanListing listing) throws IOException {
		switch (listing.route()) {
			case LanRoute.Dedicated dedicated -> {
				out.writeByte(0);
				HostingProtocol.uuid(out, dedicated.roomEpoch());
			}
			case LanRoute.Managed managed -> {
				out.writeByte(1);
				HostingProtocol.session(out, managed.session());
				// 64 units is the length of a hex SHA-256 digest.
				HostingProtocol.text(out, managed.archiveSha256(), 64);
			}
		}
		out.writeLong(listing.revision());
		HostingProtocol.text(out, listing.hostName(), 128);
		out.writeBoolean(listing.mapName().isPresent());
		if (listing.mapName().isPresent()) HostingProtocol.text(out, listing.mapName().get(), 128);
		HostingProtocol.compatibility(out, listing.compatibility());
		LanProtocol.readiness(out, listing.readiness());
		out.writeInt(listing.population().connected());
		out.writeInt(listing.population().capacity());
		out.writeInt(listing.population().freeExternal());
		// The hint travels as its ordinal, so reordering LanArrivalHint changes what peers decode.
		out.writeByte(listing.arrivalHint().ordinal());
		out.writeBoolean(listing.acceptingNewConnections());
	}

	private static LanListing listing(DataInputStream in) throws IOException {
		LanRoute route = switch (in.readUnsignedByte()) {
			case 0 -> new LanRoute.Dedicated(HostingProtocol.uuid(in));
			case 1 -> new LanRoute.Managed(HostingProtocol.session(in), HostingProtocol.text(in, 64));
			default -> throw new IOException("Unknown LAN route");
		};
		long revision = in.readLong();
		var host = HostingProtocol.text(in, 128);
		var map = in.readBoolean() ? Optional.of(HostingProtocol.text(in, 128)) : Optional.<String>empty();
		var compatibility = HostingProtocol.compatibility(in);
		var readiness = LanProtocol.readiness(in);
		// Java evaluates arguments left to right, so the three ints land as connected, capacity
		// and free external, in the order they were written.
		var population = new LanPopulation(in.readInt(), in.readInt(), in.readInt());
		int hint = in.readUnsignedByte();
		// The range is checked first, so an unknown hint raises an IOException rather than an
		// index error.
		if (hint >= LanArrivalHint.values().length) throw new IOException("Unknown arrival hint");
		return new LanListing(route, revision, host, map, compatibility, readiness, population,
				LanArrivalHint.values()[hint], in.readBoolean());
	}
}
