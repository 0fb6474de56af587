/*
 * Checks the admission and map rules through their public records: what SessionDescriptor
 * construction refuses, Compatibility.accepts and JoinReadiness.readyFor per JoinRoute, and
 * MapCompatibility.canLoadOn with its ordered mismatches. Each case starts from LOCAL or the host
 * map and changes one field, so each assertion isolates one rule.
 */
package net.dornerex.veiled.hosting.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;
import net.dornerex.veiled.hosting.protocol.session.HostedSessionId;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import org.junit.jupiter.api.Test;

/** What a guest checks before joining a session, and what a host checks before loading a map. */
class SessionRulesTest {
	private static final Compatibility LOCAL = HostingProtocol.compatibility("1.21.11");

	/**
	 * Uses a random session id and the fixed name "Manor", so only the host name, digest and
	 * readiness vary between cases.
	 */
	private static SessionDescriptor descriptor(String host, String digest, JoinReadiness readiness) {
		return new SessionDescriptor(new SessionKey(new HostedSessionId(UUID.randomUUID()), 0), host, LOCAL,
				readiness, "Manor", digest, true, Instant.now());
	}

	@Test
	void descriptorNeedsNamesAndAnArchiveDigest() {
		var ready = new JoinReadiness(true, true, true, true, true, true, true);
		assertDoesNotThrow(() -> descriptor("Host", "0".repeat(64), ready));
		// A blank host name and one ending in a newline are both refused, and the same
		// 64-character digest in upper case is refused too.
		assertThrows(IllegalArgumentException.class, () -> descriptor(" ", "0".repeat(64), ready));
		assertThrows(IllegalArgumentException.class, () -> descriptor("Host\n", "0".repeat(64), ready));
		assertThrows(IllegalArgumentException.class, () -> descriptor("Host", "A".repeat(64), ready));
	}

	@Test
	void lanJoinsIgnoreTheRelayButRelayJoinsNeedAllOfIt() {
		// Differs from LOCAL only in the last, relay, contract.
		var otherRelay = new Compatibility(LOCAL.minecraftVersion(), LOCAL.veiledWireContract(), LOCAL.contentContract(),
				LOCAL.voiceContract(), "veiled-relay-v3");
		assertTrue(LOCAL.accepts(otherRelay, JoinRoute.DIRECT_LAN));
		assertFalse(LOCAL.accepts(otherRelay, JoinRoute.RELAY));
		// A different game version is refused even on LAN, so the relay contract is the only part
		// that depends on the route.
		assertFalse(LOCAL.accepts(HostingProtocol.compatibility("1.21.10"), JoinRoute.DIRECT_LAN));

		// With the last two flags cleared, readiness is enough for DIRECT_LAN but not for RELAY;
		// clearing the fourth flag instead blocks LAN as well.
		var lanOnly = new JoinReadiness(true, true, true, true, true, false, false);
		assertTrue(lanOnly.readyFor(JoinRoute.DIRECT_LAN));
		assertFalse(lanOnly.readyFor(JoinRoute.RELAY));
		assertFalse(new JoinReadiness(true, true, true, false, true, true, true).readyFor(JoinRoute.DIRECT_LAN));
	}

	@Test
	void mapLoadsOnlyWhereEveryBlockingContractHolds() {
		var host = new MapCompatibility("1.21.11", 9, 10, 3, "standing-player-0.6x1.8-v5", "build-a",
				"veiled-world-content-v1:" + "1".repeat(64), List.of("minecraft:overworld", "minecraft:the_nether"));
		assertTrue(host.canLoadOn(host));
		assertEquals(List.of(), host.mismatches(host));

		// Another build can be tried: it loads but still reports why.
		var otherBuild = new MapCompatibility("1.21.11", 9, 10, 3, "standing-player-0.6x1.8-v5", "build-b",
				host.registryProfileFingerprint(), List.of("minecraft:overworld"));
		// Listing only a subset of the host's stems does not block loading.
		assertTrue(otherBuild.canLoadOn(host));
		assertEquals("build", otherBuild.mismatches(host).getFirst().category());

		var otherContent = new MapCompatibility("1.21.11", 9, 10, 3, "standing-player-0.6x1.8-v5", "build-a",
				"veiled-world-content-v1:" + "2".repeat(64), List.of("minecraft:overworld"));
		assertFalse(otherContent.canLoadOn(host));
		assertEquals("content", otherContent.mismatches(host).getFirst().category());

		var missingStem = new MapCompatibility("1.21.11", 9, 10, 3, "standing-player-0.6x1.8-v5", "build-a",
				host.registryProfileFingerprint(), List.of("minecraft:the_end"));
		// Requiring a stem that the host does not list blocks loading.
		assertFalse(missingStem.canLoadOn(host));
		// Lowering the second number from 9 to 8 is reported first as "map_schema" and blocks
		// loading.
		var olderSchema = new MapCompatibility("1.21.11", 8, 10, 3, "standing-player-0.6x1.8-v5", "build-a",
				host.registryProfileFingerprint(), List.of("minecraft:overworld"));
		assertEquals("map_schema", olderSchema.mismatches(host).getFirst().category());
		assertFalse(olderSchema.canLoadOn(host));
	}
}
