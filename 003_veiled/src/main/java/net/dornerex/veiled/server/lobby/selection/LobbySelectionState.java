/*
 * Effective restart state that a change is applied to, built from a PublicLobbyConfig and returned
 * as a new state by apply. The constructor requires a target whenever deployment is enabled and a
 * stability period accepted by LobbyStability.
 */
package net.dornerex.veiled.server.lobby.selection;

import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;

/** Interpreted effective restart state before a change is applied. */
public record LobbySelectionState(
		boolean enabled,
		Optional<LobbySelectionDocument.Target> target,
		long stabilityMillis) {
	public LobbySelectionState {
		Objects.requireNonNull(target);
		if (enabled && target.isEmpty())
			throw new IllegalArgumentException("Enabled deployment needs a target");
		LobbyStability.require(stabilityMillis);
	}

	/** Preserves full identity when available and otherwise falls back to an ID-only target. */
	public static LobbySelectionState from(PublicLobbyConfig config) {
		// A config backed by a stored document supplies its exact target, including a LegacyId,
		// unchanged.
		if (config.selectionDocument().isPresent()) {
			final var document = config.selectionDocument().orElseThrow().value();
			return new LobbySelectionState(document.enabled(), document.target(), document.stabilityMillis());
		}
		// Without a document, a pinned identity wins; otherwise a non-empty release ID becomes a
		// LegacyId, and an empty one means no target.
		Optional<LobbySelectionDocument.Target> target = config.pinnedIdentity()
				.map(LobbySelectionDocument.Target.Pinned::new);
		if (target.isEmpty() && !config.release().isEmpty())
			target = Optional.of(new LobbySelectionDocument.Target.LegacyId(config.release()));
		return new LobbySelectionState(config.enabled(), target, config.stabilityMillis());
	}

	/** Applies one change to this state. */
	public LobbySelectionState apply(
			LobbySelectionChange change, Optional<LobbyReleaseIdentity> verified) {
		// Each change keeps whatever fields it does not name; Select is the only change that sets
		// enabled to true.
		return switch (change) {
			case LobbySelectionChange.Select select -> {
				// Select requires a verified identity and throws NoSuchElementException without
				// one. The identity must also match the requested ID and any expected digest.
				final var identity = verified.orElseThrow();
				if (!select.releaseId().equals(identity.releaseId())
						|| select.expectedDigest()
								.filter(digest -> !digest.equals(identity.releaseManifestSha256()))
								.isPresent())
					throw new IllegalArgumentException("Verified release differs from the requested identity");
				yield new LobbySelectionState(true,
						Optional.of(new LobbySelectionDocument.Target.Pinned(identity)),
						stabilityMillis);
			}
			// Disable keeps the target, so a later Select is not needed to remember it;
			// ClearTarget drops it.
			case LobbySelectionChange.Disable ignored -> new LobbySelectionState(false, target, stabilityMillis);
			case LobbySelectionChange.ClearTarget ignored -> new LobbySelectionState(
					false, Optional.empty(), stabilityMillis);
			case LobbySelectionChange.UpdateStability update -> new LobbySelectionState(
					enabled, target, update.millis());
		};
	}
}
