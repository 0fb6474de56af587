/*
 * Durable restart-selection record that validates itself and converts to PublicLobbyConfig. The
 * constructor requires the single supported schema, a non-negative revision, a target whenever
 * enabled, a stability period accepted by LobbyStability, and a 64-character lowercase hex legacy
 * source hash when one is present. A target is either Pinned, bound to a full release identity, or
 * LegacyId, a validated release ID alone.
 */
package net.dornerex.veiled.server.lobby.selection;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;

/** Durable restart-selection state. */
public record LobbySelectionDocument(
		int schema,
		UUID commitId,
		long revision,
		boolean enabled,
		Optional<Target> target,
		long stabilityMillis,
		Optional<String> legacySourceSha256) {
	public static final int SCHEMA = 1;

	/** Restart target identity. */
	public sealed interface Target permits Target.Pinned, Target.LegacyId {
		String releaseId();

		/** Full digest-bound release identity. */
		record Pinned(LobbyReleaseIdentity identity) implements Target {
			public Pinned {
				Objects.requireNonNull(identity);
			}

			@Override
			public String releaseId() {
				return identity.releaseId();
			}
		}

		/** ID-only target without a bound digest. */
		record LegacyId(String releaseId) implements Target {
			public LegacyId {
				if (!LobbyRelease.validId(releaseId))
					throw new IllegalArgumentException("Invalid legacy lobby release ID");
			}
		}
	}

	public LobbySelectionDocument {
		Objects.requireNonNull(commitId);
		Objects.requireNonNull(target);
		Objects.requireNonNull(legacySourceSha256);
		LobbyStability.require(stabilityMillis);
		// For example, enabled with an empty target, or a revision of -1, is rejected.
		if (schema != SCHEMA || revision < 0 || enabled && target.isEmpty()
				|| legacySourceSha256.filter(value -> !value.matches("[a-f0-9]{64}")).isPresent())
			throw new IllegalArgumentException("Invalid lobby selection document");
	}

	/** Converts this document into the public lobby configuration. */
	public PublicLobbyConfig config() {
		// A missing target becomes an empty release string. Only a Pinned target supplies the
		// pinned identity, so a LegacyId target keeps its ID but loses no digest because it has
		// none.
		return new PublicLobbyConfig(
				enabled,
				target.map(Target::releaseId).orElse(""),
				stabilityMillis,
				target.filter(Target.Pinned.class::isInstance)
						.map(Target.Pinned.class::cast)
						.map(Target.Pinned::identity));
	}
}
