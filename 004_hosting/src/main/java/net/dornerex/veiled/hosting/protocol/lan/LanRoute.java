package net.dornerex.veiled.hosting.protocol.lan;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;

/**
 * How a LAN listing is joined: straight into a dedicated server, or through a managed room that
 * needs the named map archive.
 */
public sealed interface LanRoute {
	record Dedicated(UUID roomEpoch) implements LanRoute {
		public Dedicated {
			Objects.requireNonNull(roomEpoch);
		}
	}

	record Managed(SessionKey session, String archiveSha256) implements LanRoute {
		public Managed {
			Objects.requireNonNull(session);
			PackagePaths.requireHash(archiveSha256);
		}
	}
}
