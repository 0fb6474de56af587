/*
 * Persists one profile's room snapshot as a single JSON file. write first compares the disk state
 * with the attempt's prior. It then stages the encoded candidate in the same directory and forces
 * it, copies any current file to a ".previous" sibling, moves the staged file over the target
 * atomically, and forces the directory. reconcile and verify re-read the file through
 * loadIfPresent and force whichever version they find. FileOperations groups the move and force
 * steps, and a package-private constructor accepts a different implementation of them.
 */
package net.dornerex.veiled.server.hosting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.json.ExactIntegers;
import net.dornerex.veiled.config.json.ShopPricePolicyJson;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.validation.ConfigValidator;
import net.dornerex.veiled.game.items.economy.ShopPricePolicy;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

/**
 * Owns one profile's committed bootstrap, selection, and operation snapshot.
 *
 * <p>A committed write atomically replaces the prior complete version.
 * {@link WriteResult.NotCommitted} means the prior version is authoritative,
 * while {@link WriteResult.Unresolved} means the candidate and prior both
 * remain possible until {@link #reconcile} observes one durably.
 */
public final class HostedRoomStateStore {
    /**
     * 2 MiB, or 2,097,152 bytes. It caps both the file read in load and the encoded bytes in
     * write, so anything this store writes stays readable by it.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    private final Path path;
    private final FileOperations files;

    /**
     * One complete on-disk version; selection and releaseId may both be null, and operationId with
     * operationDigest may both be null.
     */
    public record Snapshot(int schema, UUID commitId, String releaseId,
            InstalledMapSelection selection, WaitingConfig config,
            long configRevision, long selectionRevision,
            UUID operationId, String operationDigest) {
        public Snapshot {
            Objects.requireNonNull(commitId);
            Objects.requireNonNull(config);
            ConfigValidator.validate(config);
            // Rejected shapes: a schema other than 1; negative revisions; releaseId present
            // without selection or the reverse; a config map id that differs from the selection's
            // map id (both must be null when there is no selection); and only one of the two
            // operation fields being set.
            if (schema != 1 || configRevision < 0 || selectionRevision < 0
                    || releaseId == null != (selection == null)
                    || !Objects.equals(config.mapId(), selection == null ? null : selection.mapId())
                    || (operationId == null) != (operationDigest == null)) {
                throw new IllegalArgumentException("Invalid room snapshot");
            }
            if (releaseId != null) {
                PackagePaths.requireId(releaseId);
            }
            if (operationDigest != null) {
                PackagePaths.requireHash(operationDigest);
            }
        }
    }

    /**
     * Complete prior disk state and replacement for one write. The observed disk
     * state is checked immediately before replacing any bytes, which turns a
     * missed compare into a no-op instead of publishing an unaccepted candidate.
     */
    public record WriteAttempt(Optional<Snapshot> prior, Snapshot candidate) {
        /**
         * With no prior, any valid candidate is accepted. With a prior, the candidate needs a new
         * commit id, a config revision exactly one higher, and a selection revision that is
         * unchanged for an equal selection or one higher for a different one. For example, a prior
         * at 4 and 2 with a new selection requires 5 and 3.
         */
        public WriteAttempt {
            Objects.requireNonNull(prior);
            Objects.requireNonNull(candidate);
            if (prior.isPresent()) {
                var previous = prior.orElseThrow();
                var expectedSelection = Objects.equals(previous.selection(), candidate.selection())
                        ? previous.selectionRevision()
                        : Math.incrementExact(previous.selectionRevision());
                if (previous.commitId().equals(candidate.commitId())
                        || candidate.configRevision()
                                != Math.incrementExact(previous.configRevision())
                        || candidate.selectionRevision() != expectedSelection) {
                    throw new IllegalArgumentException("Invalid room snapshot transition");
                }
            }
        }

        /**
         * Pairs the candidate's commit id with the prior's, if any; every result returned for this
         * attempt carries it.
         */
        public WriteResult.Identity identity() {
            return new WriteResult.Identity(candidate.commitId(),
                    prior.map(Snapshot::commitId));
        }
    }

    /** Outcome of the complete file write in {@link #write}. */
    public sealed interface WriteResult permits WriteResult.CandidateCommitted,
            WriteResult.PriorRetained, WriteResult.NotCommitted, WriteResult.Unresolved {
        Identity identity();

        /**
         * Refuses a pair in which the prior commit id equals the candidate's, so a result can
         * never name the same commit on both sides.
         */
        record Identity(UUID candidateCommitId, Optional<UUID> priorCommitId) {
            public Identity {
                Objects.requireNonNull(candidateCommitId);
                Objects.requireNonNull(priorCommitId);
                if (priorCommitId.filter(candidateCommitId::equals).isPresent()) {
                    throw new IllegalArgumentException("A write needs a new commit identity");
                }
            }
        }

        /**
         * The candidate replaced the file and the directory was forced.
         */
        record CandidateCommitted(Identity identity) implements WriteResult {
            public CandidateCommitted {
                Objects.requireNonNull(identity);
            }
        }

        /**
         * Produced only by reconcile, when the file still holds the prior (or is still absent when
         * there was no prior).
         */
        record PriorRetained(Identity identity) implements WriteResult {
            public PriorRetained {
                Objects.requireNonNull(identity);
            }
        }

        /**
         * The failure happened before the replacement was attempted, so the prior version is still
         * in place.
         */
        record NotCommitted(Identity identity, IOException cause) implements WriteResult {
            public NotCommitted {
                Objects.requireNonNull(identity);
                Objects.requireNonNull(cause);
            }
        }

        /**
         * Either the pre-write comparison failed or did not match, or a failure came at or after
         * the atomic move, so either version may be on disk.
         */
        record Unresolved(Identity identity, IOException cause) implements WriteResult {
            public Unresolved {
                Objects.requireNonNull(identity);
                Objects.requireNonNull(cause);
            }
        }
    }

    /**
     * The default methods perform an atomic replacing move and DurableFiles forcing; the public
     * constructor uses an anonymous instance that keeps all three defaults.
     */
    interface FileOperations {
        default void replace(Path staged, Path target) throws IOException {
            Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }

        default void forceFile(Path file) throws IOException {
            DurableFiles.forceFile(file);
        }

        default void forceDirectory(Path directory) throws IOException {
            DurableFiles.forceDirectory(directory);
        }
    }

    public HostedRoomStateStore(Path path) {
        this(path, new FileOperations() {});
    }

    HostedRoomStateStore(Path path, FileOperations files) {
        // Making the path absolute and normalized ensures getParent() returns a directory for
        // staging and forcing, even when a bare relative file name is given.
        this.path = path.toAbsolutePath().normalize();
        this.files = Objects.requireNonNull(files);
    }

    public boolean exists() {
        // Unlike loadIfPresent, this follows symbolic links and does not check that the target is
        // a regular file.
        return Files.exists(path);
    }

    public Snapshot load() throws IOException {
        // Strict parsing with a size cap comes first. Each structural check that follows turns a
        // malformed file into an IOException rather than a partly filled record.
        var object = StrictJson.read(path, MAX_BYTES);
        // The key set must match exactly, so nullable fields must be present as explicit nulls;
        // write produces them through serializeNulls.
        if (!object.keySet().equals(Set.of("schema", "commitId", "releaseId",
                "selection", "config", "configRevision", "selectionRevision",
                "operationId", "operationDigest"))) {
            throw new IOException("Invalid room snapshot fields");
        }
        try {
            for (var field : List.of("schema", "configRevision", "selectionRevision")) {
                StrictJson.integer(object, field);
            }
            // A non-null selection is decoded once through StrictJson purely as a check; the
            // record itself is built by Gson below.
            if (!object.get("selection").isJsonNull()) {
                StrictJson.decode(object.getAsJsonObject("selection"), InstalledMapSelection.class);
            }
            var config = object.getAsJsonObject("config");
            // config must hold exactly these three keys, with roster and gameOverrides as JSON
            // objects.
            if (config == null || !config.keySet().equals(Set.of("mapId", "roster", "gameOverrides"))
                    || !config.get("roster").isJsonObject()
                    || !config.get("gameOverrides").isJsonObject()) {
                throw new IOException("Incomplete room configuration");
            }
            return Objects.requireNonNull(JSON.fromJson(object, Snapshot.class));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid room snapshot", invalid);
        }
    }

    /**
     * serializeNulls keeps null snapshot fields as keys, which the exact key-set check in load
     * requires; ShopPricePolicy values are decoded by ShopPricePolicyJson.
     */
    private static final Gson JSON = ExactIntegers.configure(new GsonBuilder())
            .registerTypeAdapter(ShopPricePolicy.class,
                    (JsonDeserializer<ShopPricePolicy>) ShopPricePolicyJson::decode)
            .serializeNulls().create();

    public WriteResult write(WriteAttempt attempt) {
        var identity = attempt.identity();
        try {
            // Nothing is written yet. A read failure or a mismatch is still returned as Unresolved
            // rather than NotCommitted, so commit's reconcile decides from a fresh read.
            if (!loadIfPresent().equals(attempt.prior())) {
                throw new IOException("Room snapshot differs from the accepted prior");
            }
        } catch (IOException failure) {
            return new WriteResult.Unresolved(identity, failure);
        }
        Path temporary = null;
        var replacementAttempted = false;
        try {
            var encoded = JSON.toJson(attempt.candidate()).getBytes(StandardCharsets.UTF_8);
            if (encoded.length > MAX_BYTES) {
                throw new IOException("Room snapshot exceeds its size limit");
            }
            DurableFiles.createDirectories(path.getParent());
            // Staging in the target's own directory keeps the move within one file store, which
            // ATOMIC_MOVE requires.
            temporary = Files.createTempFile(path.getParent(), ".room-", ".part");
            Files.write(temporary, encoded);
            // The staged bytes are forced before the rename so the renamed file never points at
            // unflushed content.
            files.forceFile(temporary);
            // A failure while keeping the backup comes before replacementAttempted is set, so it
            // is reported as NotCommitted and room.json is untouched.
            if (attempt.prior().isPresent()) {
                retainPrevious();
            }
            // The flag is set before replace because once the move has been tried, a failure
            // cannot show whether the rename took effect. That failure, or one from forcing the
            // directory, becomes Unresolved.
            replacementAttempted = true;
            files.replace(temporary, path);
            files.forceDirectory(path.getParent());
            return new WriteResult.CandidateCommitted(identity);
        } catch (IOException failure) {
            return replacementAttempted
                    ? new WriteResult.Unresolved(identity, failure)
                    : new WriteResult.NotCommitted(identity, failure);
        } finally {
            // After a successful move the staged file no longer exists, so deletion does nothing;
            // cleanup errors are only logged and never change the result.
            deleteStaging(temporary);
        }
    }

    /**
     * Copies the current file into a staging file, forces it, and moves it atomically over
     * "<name>.previous", so at most one backup remains and each write with a prior replaces it.
     */
    private void retainPrevious() throws IOException {
        var previous = Files.createTempFile(path.getParent(), ".room-previous-", ".part");
        try {
            Files.copy(path, previous, StandardCopyOption.REPLACE_EXISTING);
            files.forceFile(previous);
            files.replace(previous, path.resolveSibling(path.getFileName() + ".previous"));
            files.forceDirectory(path.getParent());
        } finally {
            deleteStaging(previous);
        }
    }

    private static void deleteStaging(Path staged) {
        // temporary is still null when the failure came before the staging file was created.
        if (staged == null) {
            return;
        }
        try {
            Files.deleteIfExists(staged);
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Room snapshot staging cleanup failed", failure);
        }
    }

    /** Determines which accepted version is on disk and forces it to durable storage. */
    public WriteResult reconcile(WriteAttempt attempt) {
        var identity = attempt.identity();
        try {
            var observed = loadIfPresent();
            // Matching uses record equality over every component, including the commit id.
            var candidate = observed.filter(attempt.candidate()::equals).isPresent();
            // When there was no prior, an absent file counts as the prior and yields
            // PriorRetained.
            if (!candidate && !observed.equals(attempt.prior())) {
                throw new IOException("Room snapshot is neither accepted version");
            }
            // Even a retained prior is forced, so the version reported back is durable before the
            // caller acts on it.
            forceObserved(observed);
            return candidate
                    ? new WriteResult.CandidateCommitted(identity)
                    : new WriteResult.PriorRetained(identity);
        } catch (IOException failure) {
            return new WriteResult.Unresolved(identity, failure);
        }
    }

    /**
     * Fails when the file is absent or holds a different snapshot; otherwise it forces the file
     * and its directory.
     */
    public void verify(Snapshot expected) throws IOException {
        var observed = loadIfPresent();
        if (observed.filter(expected::equals).isEmpty()) {
            throw new IOException("Room snapshot differs from the expected version");
        }
        forceObserved(observed);
    }

    private void forceObserved(Optional<Snapshot> observed) throws IOException {
        // The directory is forced even when no file exists, so an absence that was observed is
        // made durable as well.
        if (observed.isPresent()) {
            files.forceFile(path);
        }
        files.forceDirectory(path.getParent());
    }

    Optional<Snapshot> loadIfPresent() throws IOException {
        BasicFileAttributes attributes;
        try {
            // NOFOLLOW_LINKS makes a symbolic link at the path fail the regular-file check instead
            // of being read through.
            attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            // Only absence becomes empty; any other attribute-read failure propagates as an
            // IOException.
            return Optional.empty();
        }
        if (!attributes.isRegularFile()) {
            throw new IOException("Room snapshot is not a regular file");
        }
        return Optional.of(load());
    }
}
