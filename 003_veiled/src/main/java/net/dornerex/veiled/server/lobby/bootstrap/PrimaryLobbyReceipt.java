/*
 * Identifies one lobby installation in a save; the constructor requires the overworld dimension
 * and a bundle id equal to the release manifest's SHA-256.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;

public record PrimaryLobbyReceipt(
        UUID saveOwnerId, UUID installationId, LobbyReleaseIdentity identity,
        String primaryDimension, String verifiedBundleId) {
    public static final String DIMENSION = "minecraft:overworld";

    public PrimaryLobbyReceipt {
        Objects.requireNonNull(saveOwnerId);
        Objects.requireNonNull(installationId);
        Objects.requireNonNull(identity);
        if (!DIMENSION.equals(primaryDimension)
                || !identity.releaseManifestSha256().equals(verifiedBundleId)) {
            throw new IllegalArgumentException("Invalid primary lobby receipt");
        }
    }
}
