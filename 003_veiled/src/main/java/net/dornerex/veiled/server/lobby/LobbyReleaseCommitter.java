/*
 * Stores a release manifest as an immutable file and reports whether it committed. prepare reads
 * any existing document for the id and builds a WriteIdentity from the candidate and prior
 * digests. seal then stages the bytes, forces them to disk, and hard-links them onto the target.
 * reconcile re-reads the store to pick Committed, NotCommitted or Unresolved. All disk effects
 * that need flushing or linking go through FileOperations, so they can be replaced.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.persistence.StorageWarning;
import net.dornerex.veiled.infrastructure.persistence.WriteIdentity;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

final class LobbyReleaseCommitter {
    private final LobbyReleaseStore store;
    private final FileOperations files;

    interface FileOperations {
        /**
         * Files.createLink fails with FileAlreadyExistsException when the target exists, so an
         * existing release is never overwritten.
         */
        default void linkNoReplace(Path staged, Path target) throws IOException {
            Files.createLink(target, staged);
        }

        default void forceFile(Path path) throws IOException {
            DurableFiles.forceFile(path);
        }

        default void forceDirectory(Path path) throws IOException {
            DurableFiles.forceDirectory(path);
        }

        default void deleteStaging(Path path) throws IOException {
            Files.deleteIfExists(path);
        }
    }

    record Attempt(
            WriteIdentity identity,
            LobbyReleaseCodec.Document candidate,
            Optional<LobbyReleaseCodec.Document> prior
    ) {
    }

    LobbyReleaseCommitter(LobbyReleaseStore store, FileOperations files) {
        this.store = store;
        this.files = files;
    }

    Attempt prepare(UUID operationId, LobbyReleaseCodec.Document candidate) throws IOException {
        String id = candidate.release().releaseId();
        // The prior document is captured once here, and seal and reconcile judge the store against
        // this snapshot.
        Optional<LobbyReleaseCodec.Document> prior = observe(id);
        if (prior.isEmpty()) {
            // A new release id must not reuse an archived one.
            store.inventory().requireUnarchivedId(id);
        }
        return new Attempt(new WriteIdentity(
                "lobby-release:" + id,
                operationId,
                candidate.identity().releaseManifestSha256(),
                prior.map(document -> document.identity().releaseManifestSha256())
        ), candidate, prior);
    }

    /**
     * When a prior existed at prepare time, nothing is written, and reconcile decides whether the
     * stored file already matches the candidate.
     */
    DurableWriteResult<LobbyReleaseCodec.Document> seal(Attempt attempt) {
        LobbyReleaseCodec.Document requested = attempt.candidate();
        Path target = store.path(requested.release().releaseId());
        if (attempt.prior().isPresent()) {
            return reconcile(attempt, null);
        }

        Path staged = null;
        boolean linkAttempted = false;
        DurableWriteResult<LobbyReleaseCodec.Document> result;
        try {
            // The staging file sits in the target's own directory because a hard link cannot cross
            // filesystems.
            staged = Files.createTempFile(target.getParent(), ".release-", ".staged");
            Files.write(staged, requested.bytes(), StandardOpenOption.WRITE);
            files.forceFile(staged);
            // This flag is set just before linking because, from then on, the target may exist. A
            // failure after this point is therefore checked by reconcile rather than reported as
            // not committed.
            linkAttempted = true;
            files.linkNoReplace(staged, target);
            result = reconcile(attempt, null);
        } catch (IOException | UnsupportedOperationException failure) {
            // An UnsupportedOperationException, such as a filesystem without hard links, becomes
            // an IOException so every result carries one cause type.
            IOException cause = failure instanceof IOException storage
                    ? storage
                    : new IOException("Filesystem cannot seal immutable releases", failure);
            result = linkAttempted
                    ? reconcile(attempt, cause)
                    : new DurableWriteResult.NotCommitted<>(attempt.prior(), cause, java.util.List.of());
        }

        // The staging name is removed whether or not the link succeeded. After a successful link,
        // the target name still holds the content.
        if (staged != null) {
            try {
                files.deleteStaging(staged);
            } catch (IOException failure) {
                // A leftover staging file only adds a warning to the result.
                result = warn(result, new StorageWarning("lobby-release-staging", failure));
            }
        }
        return result;
    }

    /**
     * mutationFailure is null after a clean link or when a prior existed. Otherwise it is the
     * write error, which is kept as the cause or a suppressed exception.
     */
    DurableWriteResult<LobbyReleaseCodec.Document> reconcile(Attempt attempt, IOException mutationFailure) {
        String id = attempt.candidate().release().releaseId();
        try {
            Optional<LobbyReleaseCodec.Document> observed = observe(id);
            if (observed.isEmpty()) {
                // A missing file is only acceptable when nothing existed before and the write
                // failed. The parent directory is forced before reporting NotCommitted.
                if (attempt.prior().isEmpty() && mutationFailure != null) {
                    files.forceDirectory(store.path(id).getParent());
                    return new DurableWriteResult.NotCommitted<>(
                            observed,
                            mutationFailure,
                            java.util.List.of()
                    );
                }
                // The file is absent even though a prior existed or the link reported success, so
                // the store state cannot be trusted.
                throw new IOException("Lobby release disappeared unexpectedly: " + id);
            }

            LobbyReleaseCodec.Document document = observed.orElseThrow();
            Optional<LobbyReleaseIdentity> prior = attempt.prior().map(LobbyReleaseCodec.Document::identity);
            // The stored file must match either the prior seen at prepare or the candidate. Any
            // third identity means another writer changed it.
            boolean exactPrior = prior.filter(document.identity()::equals).isPresent();
            boolean exactCandidate = document.identity().equals(attempt.candidate().identity());
            if (!exactPrior && !exactCandidate) {
                throw new IOException("Unexpected lobby release identity: " + id);
            }
            // A stored prior with different bytes but equal sealed content and artifacts is
            // accepted, and the result returns the stored document. If the contents differ, the
            // result is NotCommitted with FileAlreadyExistsException.
            boolean accepted = exactCandidate
                    || LobbyReleaseCodec.sameSealedContent(document, attempt.candidate());
            if (accepted) {
                store.verify(document.release());
            }

            Path target = store.path(id);
            // After forcing the file and directory, the file is read again. An identity change
            // during these barriers makes the outcome unknown.
            files.forceFile(target);
            files.forceDirectory(target.getParent());
            if (!store.readDocument(id).identity().equals(document.identity())) {
                throw new IOException("Lobby release changed during its durability barriers: " + id);
            }
            return accepted
                    ? new DurableWriteResult.Committed<>(document, java.util.List.of())
                    : new DurableWriteResult.NotCommitted<>(
                    observed,
                    new FileAlreadyExistsException(target.toString()),
                    java.util.List.of()
            );
        } catch (IOException | IllegalStateException failure) {
            // The identity check prevents adding an exception as suppressed to itself, which
            // Throwable rejects.
            if (mutationFailure != null && mutationFailure != failure) {
                failure.addSuppressed(mutationFailure);
            }
            IOException cause = failure instanceof IOException storage
                    ? storage
                    : new IOException("Could not verify the sealed release", failure);
            // The stored state could not be confirmed, so the result carries the attempt's write
            // identity instead of a document.
            return new DurableWriteResult.Unresolved<>(
                    attempt.identity(),
                    cause,
                    java.util.List.of()
            );
        }
    }

    /**
     * Only NoSuchFileException means the release is absent. Other read or decode failures
     * propagate to the caller.
     */
    private Optional<LobbyReleaseCodec.Document> observe(String id) throws IOException {
        try {
            return Optional.of(store.readDocument(id));
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
    }

    /**
     * Builds the same result variant again with its existing warnings plus the new one, leaving
     * value, retained document and cause unchanged.
     */
    private static <T> DurableWriteResult<T> warn(
            DurableWriteResult<T> result,
            StorageWarning warning
    ) {
        java.util.ArrayList<StorageWarning> warnings =
                new java.util.ArrayList<>(result.warnings());
        warnings.add(warning);
        return switch (result) {
            case DurableWriteResult.Committed<T> committed ->
                    new DurableWriteResult.Committed<>(committed.value(), warnings);
            case DurableWriteResult.NotCommitted<T> rejected ->
                    new DurableWriteResult.NotCommitted<>(
                            rejected.retained(),
                            rejected.cause(),
                            warnings
                    );
            case DurableWriteResult.Unresolved<T> unresolved ->
                    new DurableWriteResult.Unresolved<>(
                            unresolved.attempt(),
                            unresolved.cause(),
                            warnings
                    );
        };
    }
}
