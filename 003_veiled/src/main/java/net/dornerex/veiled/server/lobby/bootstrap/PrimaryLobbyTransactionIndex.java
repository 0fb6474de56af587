/*
 * Keeps one save's ordered list of transaction ids, at most 500, and which of them is active.
 * Every change returns a new copy with the revision incremented: activate appends an id and marks
 * it active, clear drops the active marker, and archive removes an inactive id. Append order lets
 * retention treat list position as age.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

record PrimaryLobbyTransactionIndex(
        UUID saveOwnerId,
        UUID indexId,
        UUID migrationEpoch,
        long revision,
        UUID activeInstallationId,
        List<UUID> knownInstallationIds
) {
    /**
     * A 501st id would fail the constructor, so hasCapacityForInstallation lets callers check
     * before activate.
     */
    private static final int MAX_TRANSACTIONS = 500;

    PrimaryLobbyTransactionIndex {
        Objects.requireNonNull(saveOwnerId);
        Objects.requireNonNull(indexId);
        Objects.requireNonNull(migrationEpoch);
        knownInstallationIds = List.copyOf(knownInstallationIds);
        // Ids must be unique, and a set active id must be among them. Revision overflow is caught
        // by Math.incrementExact in the transitions rather than here.
        if (revision < 0
                || knownInstallationIds.size() > MAX_TRANSACTIONS
                || new HashSet<>(knownInstallationIds).size() != knownInstallationIds.size()
                || (activeInstallationId != null
                        && !knownInstallationIds.contains(activeInstallationId))) {
            throw new IllegalArgumentException("Invalid primary lobby deployment index");
        }
    }

    boolean hasCapacityForInstallation() {
        return knownInstallationIds.size() < MAX_TRANSACTIONS;
    }

    /**
     * Throws IllegalStateException if an installation is already active or the id is already
     * known.
     */
    PrimaryLobbyTransactionIndex activate(UUID installationId) {
        if (activeInstallationId != null || knownInstallationIds.contains(installationId)) {
            throw new IllegalStateException("Primary lobby index already has an active installation");
        }
        List<UUID> known = new ArrayList<>(knownInstallationIds);
        known.add(installationId);
        return new PrimaryLobbyTransactionIndex(
                saveOwnerId,
                indexId,
                migrationEpoch,
                Math.incrementExact(revision),
                installationId,
                known
        );
    }

    /**
     * Known ids are kept, so a finished transaction stays indexed until it is archived after
     * cleanup.
     */
    PrimaryLobbyTransactionIndex clear() {
        return new PrimaryLobbyTransactionIndex(
                saveOwnerId,
                indexId,
                migrationEpoch,
                Math.incrementExact(revision),
                null,
                knownInstallationIds
        );
    }

    /**
     * Fails for the active id or an id not in the list; the remaining ids keep their order.
     */
    PrimaryLobbyTransactionIndex archive(UUID installationId) {
        List<UUID> known = new ArrayList<>(knownInstallationIds);
        if (installationId.equals(activeInstallationId) || !known.remove(installationId)) {
            throw new IllegalArgumentException("Invalid archive transaction");
        }
        return new PrimaryLobbyTransactionIndex(
                saveOwnerId,
                indexId,
                migrationEpoch,
                Math.incrementExact(revision),
                activeInstallationId,
                known
        );
    }
}
