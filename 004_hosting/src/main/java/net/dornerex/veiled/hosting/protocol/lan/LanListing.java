/*
 * Validates one LAN discovery row when it is built, and derives its identity and availability.
 * key() turns the route into a LanKey, and available() combines the accepting flag with direct-LAN
 * readiness.
 */
package net.dornerex.veiled.hosting.protocol.lan;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;

/**
 * One row of rich LAN discovery. Names are non-blank, free of control characters and at most 128
 * UTF-8 bytes.
 */
public record LanListing(
		LanRoute route,
		long revision,
		String hostName,
		Optional<String> mapName,
		Compatibility compatibility,
		JoinReadiness readiness,
		LanPopulation population,
		LanArrivalHint arrivalHint,
		boolean acceptingNewConnections
) {
	public LanListing {
		Objects.requireNonNull(route);
		Objects.requireNonNull(compatibility);
		Objects.requireNonNull(readiness);
		Objects.requireNonNull(population);
		Objects.requireNonNull(arrivalHint);
		requireName(hostName);
		// mapName itself must be non-null. An empty Optional means no map and skips the check.
		mapName.ifPresent(LanListing::requireName);
		if (revision < 0) throw new IllegalArgumentException("Invalid LAN revision");
	}

	public LanKey key() {
		return switch (route) {
			// A dedicated key always gets generation 0, the only one LanKey accepts for it.
			case LanRoute.Dedicated dedicated -> new LanKey(false, dedicated.roomEpoch(), 0);
			case LanRoute.Managed managed -> new LanKey(true, managed.session().id().value(), managed.session().generation());
		};
	}

	/** Open for new players and ready for a direct LAN join. */
	public boolean available() {
		return acceptingNewConnections && readiness.readyFor(JoinRoute.DIRECT_LAN);
	}

	private static void requireName(String name) {
		// The limit counts UTF-8 bytes, so 70 'é' characters (140 bytes) fail here even though
		// they fit a 128-unit text field.
		if (name == null || name.isBlank() || name.getBytes(StandardCharsets.UTF_8).length > 128
				|| name.codePoints().anyMatch(Character::isISOControl)) {
			throw new IllegalArgumentException("Invalid LAN listing name");
		}
	}
}
