/*
 * Describes the host's primary dimension. Adapter contract, map compatibility and primary stem
 * must be non-null and height must be positive, while minY may be any int, negative included.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;

/** Primary-dimension capabilities of the host that a lobby release must fit. */
public record PrimaryLobbyHostContract(
        String adapterContract,
        MapCompatibility mapCompatibility,
        String primaryStem,
        int minY,
        int height
) {
    public PrimaryLobbyHostContract {
        Objects.requireNonNull(adapterContract);
        Objects.requireNonNull(mapCompatibility);
        Objects.requireNonNull(primaryStem);
        if (height <= 0) {
            throw new IllegalArgumentException("Invalid primary dimension height");
        }
    }
}
