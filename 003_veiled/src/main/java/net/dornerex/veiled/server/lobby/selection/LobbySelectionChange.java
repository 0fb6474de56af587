package net.dornerex.veiled.server.lobby.selection;

import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.server.lobby.LobbyRelease;

/** Client-supplied selection mutations before hash binding. */
public sealed interface LobbySelectionChange
		permits LobbySelectionChange.Select, LobbySelectionChange.Disable,
				LobbySelectionChange.ClearTarget, LobbySelectionChange.UpdateStability {

	/** Selects a release, optionally bound to an expected manifest digest. */
	record Select(String releaseId, Optional<String> expectedDigest) implements LobbySelectionChange {
		/**
		 * Rejects an invalid release ID, and an expected digest unless it is exactly 64 lowercase
		 * hex characters; an empty digest always passes.
		 */
		public Select {
			Objects.requireNonNull(expectedDigest);
			if (!LobbyRelease.validId(releaseId)
					|| expectedDigest.filter(value -> !value.matches("[a-f0-9]{64}")).isPresent()) {
				throw new IllegalArgumentException("Invalid lobby release identity");
			}
		}

		/**
		 * Selection with no expected digest, so whatever manifest digest the release has at
		 * verification time is accepted.
		 */
		public Select(String releaseId) {
			this(releaseId, Optional.empty());
		}
	}

	/** Disables deployment and retains the target. */
	record Disable() implements LobbySelectionChange {}

	/** Disables deployment and clears the target. */
	record ClearTarget() implements LobbySelectionChange {}

	/** Updates the restart stability period. */
	record UpdateStability(long millis) implements LobbySelectionChange {
		/**
		 * Stability bounds are enforced when the change is built, before any operation is
		 * admitted.
		 */
		public UpdateStability {
			LobbyStability.require(millis);
		}
	}
}
