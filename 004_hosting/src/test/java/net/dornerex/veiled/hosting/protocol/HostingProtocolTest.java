/*
 * Exercises the hosting wire formats. These are relay control requests and responses that are
 * framed, sent and read back; frames and bodies that are oversized, truncated, trailing or
 * malformed, which must be refused; and the LAN listing codec's announcement, query and reply
 * datagrams. wire writes a frame with writeFrame and reads it back with readFrame, so every
 * control round trip passes through the real framing.
 */
package net.dornerex.veiled.hosting.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.lan.LanArrivalHint;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanListingCodec;
import net.dornerex.veiled.hosting.protocol.lan.LanPopulation;
import net.dornerex.veiled.hosting.protocol.lan.LanRoute;
import net.dornerex.veiled.hosting.protocol.relay.RelayControlProtocol;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.session.HostedSessionId;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import org.junit.jupiter.api.Test;

/** Relay control messages and LAN datagrams as they cross the wire and are read back. */
class HostingProtocolTest {
	/**
	 * One fixed session key is used for the created reply body and inside the managed LAN route.
	 */
	private static final SessionKey SESSION = new SessionKey(new HostedSessionId(new UUID(1, 2)), 3);

	private static RelayFrame wire(RelayFrame frame) throws IOException {
		var bytes = new ByteArrayOutputStream();
		HostingProtocol.writeFrame(bytes, frame.kind(), frame.body());
		return HostingProtocol.readFrame(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	void reserveRequestAndReplyCrossTheWire() throws IOException {
		// "Höst ✓" is 9 bytes in UTF-8: ö takes 2 bytes and ✓ takes 3. That is well within the 128
		// limit and exercises multi-byte text.
		var compatibility = HostingProtocol.compatibility("1.21.11");
		// The body is written as compatibility then text, and at 572–574 it is read back in the
		// same order, with end called after the last field.
		var request = new RelayControlProtocol.Request(UUID.randomUUID(), UUID.randomUUID(), RelayMessages.RESERVE, 7,
				HostingProtocol.encode(out -> {
					HostingProtocol.compatibility(out, compatibility);
					HostingProtocol.text(out, "Höst ✓", 128);
				}));
		var received = RelayControlProtocol.decodeRequest(
				wire(new RelayFrame(RelayMessages.CONTROL_REQUEST, RelayControlProtocol.encodeRequest(request))));
		assertEquals(request.operationId(), received.operationId());
		assertEquals(7, received.ledgerEpoch());
		try (var in = new DataInputStream(new ByteArrayInputStream(received.body()))) {
			assertEquals(compatibility, HostingProtocol.compatibility(in));
			assertEquals("Höst ✓", HostingProtocol.text(in, 128));
			HostingProtocol.end(in);
		}

		// forRequest ties the reply to the request, which is why the reply's requestId at 581
		// equals the request's, not the random id given here.
		var created = new RelayControlProtocol.Response(UUID.randomUUID(), UUID.randomUUID(), RelayMessages.RESERVE,
				RelayMessages.CREATED, HostingProtocol.encode(out -> HostingProtocol.session(out, SESSION)), null, 0)
				.forRequest(request);
		var reply = RelayControlProtocol.decodeResponse(wire(RelayControlProtocol.encodeResponse(created)));
		assertEquals(request.requestId(), reply.requestId());
		assertEquals(SESSION, HostingProtocol.session(new DataInputStream(new ByteArrayInputStream(reply.body()))));

		// A rejection carries an empty body, a reason string and a retry delay of 1,500
		// milliseconds, and both values must survive the wire.
		var rejected = RelayControlProtocol.decodeResponse(wire(RelayControlProtocol.encodeResponse(
				new RelayControlProtocol.Response(request.requestId(), request.operationId(), RelayMessages.RESERVE,
						RelayMessages.REJECT, new byte[0], "rate_limited", 1_500))));
		assertEquals("rate_limited", rejected.rejection());
		assertEquals(1_500, rejected.retryAfterMillis());
	}

	@Test
	void malformedFramesAndBodiesAreRefused() throws IOException {
		// writeFrame refuses an 8,193-byte body before writing, and readFrame below refuses a
		// header that announces the same length.
		assertThrows(IOException.class, () -> HostingProtocol.writeFrame(new ByteArrayOutputStream(), 18, new byte[8_193]));
		// A header announcing 8,193 body bytes.
		assertThrows(IOException.class, () -> HostingProtocol.readFrame(new ByteArrayInputStream(new byte[] {18, 0x20, 0x01})));
		// Kind 18 with a length of 5 (bytes 0 and 5) is followed by only one body byte, so the
		// read runs out and must fail.
		assertThrows(IOException.class, () -> HostingProtocol.readFrame(new ByteArrayInputStream(new byte[] {18, 0, 5, 1})));

		var request = RelayControlProtocol.encodeRequest(new RelayControlProtocol.Request(UUID.randomUUID(),
				UUID.randomUUID(), RelayMessages.LOOKUP, new byte[] {1}));
		// copyOf appends one zero byte to a valid request. decodeRequest must refuse that leftover
		// byte and not ignore it.
		var trailing = Arrays.copyOf(request, request.length + 1);
		assertThrows(IOException.class, () -> RelayControlProtocol.decodeRequest(new RelayFrame(RelayMessages.CONTROL_REQUEST, trailing)));

		// "ABCDE" is 5 bytes against a limit of 4, so the limit is enforced when writing as well
		// as when reading.
		assertThrows(IOException.class, () -> HostingProtocol.encode(out -> HostingProtocol.text(out, "ABCDE", 4)));
		// Invalid UTF-8 and a text longer than its limit.
		assertThrows(IOException.class, () -> HostingProtocol.text(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, (byte) 0xC3})), 4));
		assertThrows(IOException.class, () -> HostingProtocol.text(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 5, 65, 65, 65, 65, 65})), 4));
		// A negative session generation.
		var negative = HostingProtocol.encode(out -> {
			HostingProtocol.uuid(out, UUID.randomUUID());
			out.writeLong(-1);
		});
		// The body is laid out as a UUID followed by the long -1, and session must refuse it.
		assertThrows(IOException.class, () -> HostingProtocol.session(new DataInputStream(new ByteArrayInputStream(negative))));
	}

	@Test
	void richLanListingIsAnnouncedQueriedAndAnswered() throws IOException {
		// The sixth readiness flag is false and the rest are true. Population 2 connected of 8
		// leaves 6 free, and every field must decode back equal.
		var listing = new LanListing(new LanRoute.Managed(SESSION, "a".repeat(64)), 4, "Host", Optional.of("Manor"),
				HostingProtocol.compatibility("1.21.11"), new JoinReadiness(true, true, true, true, true, false, true),
				new LanPopulation(2, 8, 6), LanArrivalHint.PRIVATE_MATCH, true);
		// The game port 25565 and the probe port 40000 are encoded alongside the listing. Only the
		// game port is checked here.
		var announcement = LanListingCodec.decode(LanListingCodec.announcement(listing, 25565, 40000));
		assertEquals(listing, announcement.listing());
		assertEquals(25565, announcement.gamePort());

		var nonce = UUID.randomUUID();
		// The query is built from the key the announcement decoded to, so the key itself must
		// survive the announcement round trip.
		var query = LanListingCodec.query(announcement.key(), nonce);
		var decodedQuery = LanListingCodec.decode(query);
		assertEquals(listing.key(), decodedQuery.key());
		var reply = LanListingCodec.reply(listing, decodedQuery.nonce(), 25565, 40000);
		// The reply to a query must be no longer than the query that produced it.
		assertTrue(reply.length <= query.length);
		assertEquals(nonce, LanListingCodec.decode(reply).nonce());

		// The captured query array is changed in place, so the lambda decodes the altered bytes
		// and must throw.
		query[query.length - 1] = 1;
		assertThrows(IOException.class, () -> LanListingCodec.decode(query));
	}
}
