package net.dornerex.veiled.map.publication;

import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;

/**
 * Recovery hook for a publication held under a storage reservation.
 */
@FunctionalInterface
public interface ReservedPublicationRecovery {
    /** Reconciles a publication held under the given reservation. */
    CompletableFuture<Boolean> reconcile(MapStorageCoordinator.Reservation reservation, String reservationId);

    /** Returns recovery evidence for the requested map; unknown by default. */
    default PublicationRecoveryEvidence evidence(MapDefinition requested) {
        // Consistent by construction: no receipt, not verified, not finalized.
        return PublicationRecoveryEvidence.UNKNOWN;
    }
}
