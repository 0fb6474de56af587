/*
 * Pairs a journal with its owner, revision and cleanup progress, and checks on every construction
 * that these agree. create starts at revision 0 in RETAINED. update bumps the revision and keeps
 * owner and backup location, so the constructor rejects an update whose journal changes whether a
 * previous installation exists.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;
import java.util.UUID;

/// Ownership and cleanup state for a journaled primary-lobby operation.
record PrimaryLobbyTransactionRecord(
        UUID saveOwnerId,
        long revision,
        PrimaryLobbyJournalStore.Journal progress,
        BackupLocation backupLocation,
        CleanupState cleanupState
) {
    /**
     * The owner must equal the candidate's owner, and the backup location must be the one derived
     * from the journal. States other than RETAINED are allowed only for terminal journals, so
     * cleanup cannot start on an in-flight transaction.
     */
    PrimaryLobbyTransactionRecord {
        Objects.requireNonNull(progress);
        Objects.requireNonNull(cleanupState);
        if (revision < 0
                || !progress.candidate().saveOwnerId().equals(saveOwnerId)
                || backupLocation != location(progress)
                || cleanupState != CleanupState.RETAINED && !progress.terminal()) {
            throw new IllegalArgumentException("Invalid primary lobby transaction record");
        }
    }

    static PrimaryLobbyTransactionRecord create(PrimaryLobbyJournalStore.Journal progress) {
        return new PrimaryLobbyTransactionRecord(
                progress.candidate().saveOwnerId(),
                0,
                progress,
                location(progress),
                CleanupState.RETAINED
        );
    }

    PrimaryLobbyTransactionRecord update(
            PrimaryLobbyJournalStore.Journal progress,
            CleanupState cleanupState
    ) {
        return new PrimaryLobbyTransactionRecord(
                saveOwnerId,
                Math.incrementExact(revision),
                progress,
                backupLocation,
                cleanupState
        );
    }

    /**
     * No previous installation means the originals live in the migration-original area; otherwise
     * they live in the transaction's backup.
     */
    private static BackupLocation location(PrimaryLobbyJournalStore.Journal progress) {
        return progress.previous() == null
                ? BackupLocation.MIGRATION_ORIGINAL : BackupLocation.TRANSACTION_BACKUP;
    }

    enum BackupLocation {
        /// Used when the journal has no previous installation.
        MIGRATION_ORIGINAL,
        /// Used when the journal has a previous installation.
        TRANSACTION_BACKUP
    }

    /**
     * Retention moves these forward only: RETAINED until an intent is saved, CLEANUP_INTENT while
     * files are quarantined and deleted, CLEANUP_COMPLETE once the quarantine is gone.
     */
    enum CleanupState {
        RETAINED,
        CLEANUP_INTENT,
        CLEANUP_COMPLETE
    }
}
