/*
 * Restores the primary lobby's terrain directories offline from their migration-original copies,
 * then writes the owner record as decommissioned. For each Change, in the order of
 * PrimaryLobbyJournalStore.DIRECTORIES, execute moves the live directory into
 * offline-archives/<operation>/previous, copies the original into staging and moves the staged
 * copy into place. Tree digests of the original, archived, live and staged directories decide
 * which steps are still needed, so a run with the same intent can continue after an interrupted
 * one. A null digest stands for a directory that does not exist.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;

final class PrimaryLobbyOfflineRestore {
    /**
     * Either digest may be null, meaning that directory is absent; directory must be one of
     * PrimaryLobbyJournalStore.DIRECTORIES.
     */
    record Change(String directory, String currentDigest, String originalDigest) {
        Change {
            if (!PrimaryLobbyJournalStore.DIRECTORIES.contains(directory)
                    || currentDigest != null && !PrimaryLobbyFiles.isDigest(currentDigest)
                    || originalDigest != null && !PrimaryLobbyFiles.isDigest(originalDigest)) {
                throw new IllegalArgumentException("Invalid original terrain restore directory");
            }
        }
    }

    record Intent(
            UUID ownerId,
            UUID operationId,
            String reviewedDigest,
            List<Change> changes) {

        /**
         * Requires exactly one change per journal directory, in DIRECTORIES order; a list missing
         * a directory, or with two entries swapped, fails the equality check.
         */
        Intent(UUID ownerId, UUID operationId, String reviewedDigest, List<Change> changes) {
            this.ownerId = Objects.requireNonNull(ownerId);
            this.operationId = Objects.requireNonNull(operationId);
            this.reviewedDigest = reviewedDigest;
            this.changes = List.copyOf(changes);
            if (!PrimaryLobbyFiles.isDigest(reviewedDigest)
                    || !this.changes.stream().map(Change::directory).toList()
                    .equals(PrimaryLobbyJournalStore.DIRECTORIES)) {
                throw new IllegalArgumentException("Invalid original terrain restore intent");
            }
        }
    }

    private PrimaryLobbyOfflineRestore() {
    }

    static Path marker(Path root) {
        return root.resolve("offline-restore.json");
    }

    /**
     * Only the save owner recorded in the intent may run the restore.
     */
    static void execute(Path primary, PrimaryLobbyOwnership owner, Intent intent) throws IOException {
        if (!intent.ownerId().equals(owner.ownerId())) {
            throw new IOException("Original terrain restore has a different save owner");
        }
        var root = PrimaryLobbyOwnership.directory(primary);
        var operation = root.resolve("offline-archives").resolve(intent.operationId().toString());
        var archive = operation.resolve("previous");
        var staging = operation.resolve("staging");
        PrimaryLobbyFiles.mkdir(archive);
        PrimaryLobbyFiles.mkdir(staging);
        for (var change : intent.changes()) {
            var live = primary.resolve(change.directory());
            var original = root.resolve("migration-original").resolve(change.directory());
            var saved = archive.resolve(change.directory());
            var staged = staging.resolve(change.directory());
            // The source copy must still match before anything is moved.
            require(original, change.originalDigest());
            var archived = PrimaryLobbyFiles.treeDigest(saved);
            var current = PrimaryLobbyFiles.treeDigest(live);
            // An existing archive must hold exactly the terrain recorded as current; an archive
            // present while currentDigest is null also fails here.
            if (archived != null && !archived.equals(change.currentDigest())) {
                throw new IOException("Original terrain restore found changed archived terrain " + saved);
            }
            // With no archive yet and live terrain expected, the live directory must still match
            // currentDigest before it is archived.
            if (archived == null && change.currentDigest() != null) {
                require(live, change.currentDigest());
            } else {
                // Already restored by an earlier run.
                if (Objects.equals(current, change.originalDigest()) && !PrimaryLobbyFiles.exists(staged)) {
                    DurableFiles.forceDirectory(primary);
                    DurableFiles.forceDirectory(archive);
                    DurableFiles.forceDirectory(staging);
                    continue;
                }
                // Otherwise live must be absent, because it was either archived by an earlier run
                // or recorded as absent.
                if (current != null) {
                    throw new IOException("Original terrain restore found changed live terrain " + live);
                }
            }
            // Staging is rebuilt from the original unless it already matches, so a partial copy
            // left by an interrupted run is deleted and copied afresh.
            if (change.originalDigest() != null
                    && !Objects.equals(change.originalDigest(), PrimaryLobbyFiles.treeDigest(staged))) {
                FileTreeOps.deleteTree(staged);
                FileTreeOps.copyTree(original, staged, () -> false);
                require(staged, change.originalDigest());
                DurableFiles.forceTree(staged);
            }
            if (archived == null && change.currentDigest() != null) {
                PrimaryLobbyFiles.move(live, saved);
            }
            if (change.originalDigest() != null) {
                PrimaryLobbyFiles.move(staged, live);
            }
            // Afterwards live must match the original and the archive must hold the previous
            // terrain, where null means absent.
            require(live, change.originalDigest());
            require(saved, change.currentDigest());
        }
        // Reached only after every change has passed its checks, so the owner is marked
        // decommissioned only for a fully restored set.
        PrimaryLobbyJournalStore.write(root.resolve("owner.json"), PrimaryLobbyOwnership.class, owner.decommissioned());
    }

    /**
     * A null expected value passes only when the directory is absent, since treeDigest returns
     * null only then.
     */
    static void require(Path directory, String expected) throws IOException {
        if (!Objects.equals(expected, PrimaryLobbyFiles.treeDigest(directory))) {
            throw new IOException("Unexpected original terrain restore contents " + directory);
        }
    }
}
