/*
 * Identifies a recap by room epoch and match id, both required to be non-null.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.Objects;
import java.util.UUID;

public record RecapKey(UUID roomEpoch, UUID matchId) {
    public RecapKey {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(matchId);
    }
}
