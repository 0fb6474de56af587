/*
 * Immutable journal entry for a bundle repair operation, holding the save owner, operation id,
 * release identity, an optional prior tree digest and the phase reached so far.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;

record BundleRepairIntent(
        UUID saveOwnerId,
        UUID operationId,
        LobbyReleaseIdentity identity,
        String priorTreeDigest,
        BundleRepairIntent.Phase phase
) {
    enum Phase {
        COPYING,
        VERIFIED,
        REPLACE_INTENT,
        PUBLISHED,
        COMPLETE
    }

    /**
     * priorTreeDigest may be null, but when present it must pass the digest format check; the
     * other four components are required.
     */
    BundleRepairIntent {
        Objects.requireNonNull(saveOwnerId);
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(identity);
        Objects.requireNonNull(phase);
        if (priorTreeDigest != null && !PrimaryLobbyFiles.isDigest(priorTreeDigest)) {
            throw new IllegalArgumentException("Invalid prior bundle digest");
        }
    }

    /**
     * Returns a copy in which only the phase differs, so each phase step yields a new record.
     */
    BundleRepairIntent phase(Phase next) {
        return new BundleRepairIntent(saveOwnerId, operationId, identity, priorTreeDigest, next);
    }
}
