/*
 * Describes a hosted session with a required key, compatibility, readiness and lease expiry, and
 * an archive hash checked by PackagePaths.requireHash. Construction throws unless both display
 * names are non-null, non-blank, at most 128 characters and free of ISO control characters.
 */
package net.dornerex.veiled.hosting.protocol.session;

import java.time.Instant;
import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;

public record SessionDescriptor(
		SessionKey key,
		String hostDisplayName,
		Compatibility compatibility,
		JoinReadiness readiness,
		String mapDisplayName,
		String archiveSha256,
		boolean acceptingPlayers,
		Instant leaseExpiresAt
) {
	public SessionDescriptor {
		Objects.requireNonNull(key);
		Objects.requireNonNull(compatibility);
		Objects.requireNonNull(readiness);
		Objects.requireNonNull(leaseExpiresAt);
		PackagePaths.requireHash(archiveSha256);
		for (var name : new String[] {hostDisplayName, mapDisplayName}) {
			if (name == null || name.isBlank() || name.length() > 128
					|| name.codePoints().anyMatch(Character::isISOControl)) {
				throw new IllegalArgumentException("Invalid display name");
			}
		}
	}
}
