/*
 * Keeps one size-limited document file durable by publishing each new version through a staged
 * file and an atomic move, checked against what the caller expected to replace. A caller reads the
 * current Snapshot, calls prepare to decode the candidate and fix its WriteIdentity, then passes
 * the Attempt to write, or to reconcile to settle an earlier uncertain write without writing
 * anything. Both hold a non-blocking lock on a sibling ".lock" file, compare the disk with the
 * candidate and prior bytes, force file and directory, reread to verify, and report Committed,
 * NotCommitted or Unresolved with any non-fatal warnings. retainBackup separately places a
 * one-time copy at another path.
 */
package net.dornerex.veiled.infrastructure.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class AtomicDocumentStore<T> {
    @FunctionalInterface
    public interface Decoder<T> {
        T decode(byte[] bytes) throws IOException;
    }

    /**
     * Filesystem steps the store calls to move, force and clean up; the three-argument constructor
     * uses every default, and an implementation can replace any of them.
     */
    public interface FileOperations {
        default void atomicReplace(Path staging, Path target) throws IOException {
            // ATOMIC_MOVE with REPLACE_EXISTING swaps the new file in by one rename, so readers
            // see the old or the new document, never a partial one; where the platform cannot move
            // atomically, Files.move throws instead.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }

        default void forceFile(Path file) throws IOException {
            DurableFiles.forceFile(file);
        }

        default void forceDirectory(Path directory) throws IOException {
            DurableFiles.forceDirectory(directory);
        }

        default void deleteStaging(Path staging) throws IOException {
            // A missing staging file is not an error, which is the normal case after a successful
            // move.
            Files.deleteIfExists(staging);
        }
    }

    /**
     * Immutable pairing of decoded value and raw bytes; the bytes are cloned on entry and on each
     * bytes() call, so the stored hash always describes the stored array.
     */
    public static final class Snapshot<T> {
        private final T value;
        private final byte[] bytes;
        private final String sha256;

        private Snapshot(byte[] bytes, T value) {
            this.value = Objects.requireNonNull(value);
            this.bytes = bytes.clone();
            this.sha256 = PackageHashes.sha256(this.bytes);
        }

        public T value() {
            return value;
        }

        public byte[] bytes() {
            return bytes.clone();
        }

        public String sha256() {
            return sha256;
        }
    }

    /**
     * Ties a candidate and its expected prior to the store that prepared it; settle refuses an
     * Attempt from any other store.
     */
    public static final class Attempt<T> {
        private final AtomicDocumentStore<T> owner;
        private final WriteIdentity identity;
        private final Optional<Snapshot<T>> prior;
        private final Snapshot<T> candidate;

        private Attempt(AtomicDocumentStore<T> owner, WriteIdentity identity, Optional<Snapshot<T>> prior,
                        Snapshot<T> candidate) {
            this.owner = owner;
            this.identity = identity;
            this.prior = prior;
            this.candidate = candidate;
        }

        public WriteIdentity identity() {
            return identity;
        }

        public Optional<Snapshot<T>> prior() {
            return prior;
        }

        public Snapshot<T> candidate() {
            return candidate;
        }
    }

    @FunctionalInterface
    private interface StagedPublication {
        void publish(Path staging, Path target) throws IOException;
    }

    private final Path path;
    /**
     * Upper bound applied to every read, decode and backup made through this store.
     */
    private final int maxBytes;
    private final Decoder<T> decoder;
    private final FileOperations files;

    public AtomicDocumentStore(Path path, int maxBytes, Decoder<T> decoder) {
        this(path, maxBytes, decoder, new FileOperations() {});
    }

    public AtomicDocumentStore(Path path, int maxBytes, Decoder<T> decoder, FileOperations files) {
        // Every parent and sibling path used later is derived from this absolute, normalized form.
        this.path = path.toAbsolutePath().normalize();
        this.maxBytes = maxBytes;
        this.decoder = Objects.requireNonNull(decoder);
        this.files = Objects.requireNonNull(files);
    }

    public Optional<byte[]> readBytes() throws IOException {
        return readBytes(path);
    }

    public Optional<Snapshot<T>> read() throws IOException {
        var bytes = readBytes();
        if (bytes.isEmpty()) {
            return Optional.empty();
        }
        // Decoding enforces the size limit and runs the decoder, so a bad file surfaces as an
        // exception from read.
        return Optional.of(decode(bytes.orElseThrow()));
    }

    public static <T> Snapshot<T> snapshot(byte[] bytes, T value) {
        return new Snapshot<>(bytes, value);
    }

    public Attempt<T> prepare(String scope, UUID operationId, Optional<Snapshot<T>> prior, byte[] candidateBytes)
            throws IOException {
        // Decoding validates the candidate and its size before anything is written; the identity
        // then records the candidate's hash and the prior's hash, which is empty when no document
        // is expected.
        var candidate = decode(candidateBytes);
        return new Attempt<>(
                this,
                new WriteIdentity(
                        scope,
                        operationId,
                        candidate.sha256(),
                        prior.map(AtomicDocumentStore.Snapshot::sha256)
                ),
                prior,
                candidate
        );
    }

    public DurableWriteResult<Snapshot<T>> write(Attempt<T> attempt) {
        return settle(attempt, true);
    }

    /**
     * Reconcile never writes: it only reports whether the candidate or the prior is what is
     * durably on disk.
     */
    public DurableWriteResult<Snapshot<T>> reconcile(Attempt<T> attempt) {
        return settle(attempt, false);
    }

    public void retainBackup(Path target, byte[] bytes) throws IOException {
        if (bytes.length > maxBytes) {
            throw new IOException("Document exceeds size limit: " + target);
        }
        DurableFiles.createDirectories(target.toAbsolutePath().getParent());
        var warnings = new ArrayList<StorageWarning>();
        // Only an absent target is written; an existing one is left alone and must already hold
        // the same bytes, as checked below.
        if (readBytes(target).isEmpty()) {
            writeStaged(
                    target,
                    bytes,
                    warnings,
                    (staging, destination) -> {
                        try {
                            // Makes target a hard link to the staged file, which fails if target
                            // already exists, so an existing backup is never overwritten; once the
                            // staging name is deleted, the content stays under target. A link
                            // failure is ignored when the target now holds the same bytes.
                            Files.createLink(destination, staging);
                        } catch (IOException failure) {
                            if (!matches(readBytes(destination), bytes)) {
                                throw failure;
                            }
                        }
                    }
            );
        }
        // Checked whether or not this call wrote the target, so a pre-existing backup with
        // different content throws.
        if (!matches(readBytes(target), bytes)) {
            throw new IOException("Backup content differs: " + target);
        }
        files.forceFile(target);
        files.forceDirectory(target.toAbsolutePath().getParent());
        // Warnings go to the platform logger because this method has no result to carry them.
        warnings.forEach(warning -> System.getLogger(AtomicDocumentStore.class.getName())
                .log(System.Logger.Level.WARNING, warning.operation(), warning.cause()));
    }

    private DurableWriteResult<Snapshot<T>> settle(Attempt<T> attempt, boolean write) {
        if (attempt.owner != this) {
            throw new IllegalArgumentException("Attempt belongs to another document store");
        }
        var warnings = new ArrayList<StorageWarning>();
        DurableWriteResult<Snapshot<T>> result = null;
        try {
            DurableFiles.createDirectories(path.getParent());
            // The lock is taken on a separate sibling file, because the document itself is
            // replaced by rename and a lock on it would not cover the new file.
            try (FileChannel channel = FileChannel.open(
                    path.resolveSibling(path.getFileName() + ".lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS
            ); FileLock lock = channel.tryLock()) {
                // tryLock does not wait: a lock held by another process yields null, and one held
                // within this JVM throws OverlappingFileLockException; both end as Unresolved
                // instead of blocking.
                if (lock == null) {
                    throw new IOException("Document is locked: " + path);
                }
                result = settleLocked(attempt, write, warnings);
            }
        } catch (OverlappingFileLockException failure) {
            return new DurableWriteResult.Unresolved<>(
                    attempt.identity(),
                    new IOException("Document is locked: " + path, failure),
                    warnings
            );
        } catch (IOException failure) {
            // An IOException before any result means directory creation, locking or settling
            // failed, so the outcome is unknown; once a result exists, the exception can only come
            // from closing the lock or channel and is kept as a warning.
            if (result == null) {
                return new DurableWriteResult.Unresolved<>(attempt.identity(), failure, warnings);
            }
            warnings.add(new StorageWarning("Close document lock", failure));
        }
        // Each result is rebuilt because its record copied the warnings list when it was created,
        // before any lock-close warning was added.
        return switch (Objects.requireNonNull(result)) {
            case DurableWriteResult.Committed<Snapshot<T>> committed ->
                    new DurableWriteResult.Committed<>(committed.value(), warnings);
            case DurableWriteResult.NotCommitted<Snapshot<T>> rejected ->
                    new DurableWriteResult.NotCommitted<>(rejected.retained(), rejected.cause(), warnings);
            case DurableWriteResult.Unresolved<Snapshot<T>> uncertain ->
                    new DurableWriteResult.Unresolved<>(uncertain.attempt(), uncertain.cause(), warnings);
        };
    }

    private DurableWriteResult<Snapshot<T>> settleLocked(
            Attempt<T> attempt, boolean write, List<StorageWarning> warnings) throws IOException {
        var current = readBytes();
        var candidate = attempt.candidate.bytes;
        var prior = attempt.prior;
        // A file already equal to the candidate counts as committed even if it also equals the
        // prior, which makes retrying a finished write idempotent.
        if (matches(current, candidate)) {
            return confirmCandidate(attempt, warnings);
        }
        // Anything other than the expected prior, or than an absent file when no prior was given,
        // means the document changed elsewhere, so nothing is written or claimed.
        if (!matchesPrior(current, prior)) {
            return new DurableWriteResult.Unresolved<>(
                    attempt.identity(),
                    new IOException("Document changed: " + path),
                    warnings
            );
        }
        if (!write) {
            // Reconcile found the prior still in place, so it reports NotCommitted and leaves the
            // file as it is.
            return confirmPrior(attempt, new IOException("Prior document retained: " + path), warnings);
        }
        try {
            if (prior.isPresent()) {
                // The prior is first saved as "<name>.previous" and verified, so the old version
                // stays recoverable before the main file is replaced.
                var previous = path.resolveSibling(path.getFileName() + ".previous");
                var priorBytes = prior.orElseThrow().bytes;
                writeStaged(previous, priorBytes, warnings, files::atomicReplace);
                if (!matches(readBytes(previous), priorBytes)) {
                    throw new IOException("Could not verify previous document: " + previous);
                }
                // Forcing the directory makes the previous copy's rename durable before the main
                // document is touched.
                files.forceDirectory(path.getParent());
            }
            writeStaged(path, candidate, warnings, files::atomicReplace);
        } catch (IOException failure) {
            // After a failure the disk is reread to classify the outcome: the candidate may
            // already be in place if the error came after the move, the prior means nothing
            // changed, and anything else is Unresolved.
            current = readBytes();
            if (matches(current, candidate)) {
                return confirmCandidate(attempt, warnings);
            }
            if (matchesPrior(current, prior)) {
                return confirmPrior(attempt, failure, warnings);
            }
            return new DurableWriteResult.Unresolved<>(attempt.identity(), failure, warnings);
        }
        return confirmCandidate(attempt, warnings);
    }

    private DurableWriteResult<Snapshot<T>> confirmCandidate(Attempt<T> attempt, List<StorageWarning> warnings)
            throws IOException {
        // Forcing file and directory before rereading makes the result reflect what is durable; a
        // mismatch throws, which settle turns into Unresolved.
        files.forceFile(path);
        files.forceDirectory(path.getParent());
        if (!matches(readBytes(), attempt.candidate.bytes)) {
            throw new IOException("Could not verify committed document: " + path);
        }
        return new DurableWriteResult.Committed<>(attempt.candidate, warnings);
    }

    private DurableWriteResult<Snapshot<T>> confirmPrior(
            Attempt<T> attempt, IOException failure, List<StorageWarning> warnings) throws IOException {
        // With no prior the document is expected to be absent, so only the directory is forced.
        if (attempt.prior.isPresent()) {
            files.forceFile(path);
        }
        files.forceDirectory(path.getParent());
        if (!matchesPrior(readBytes(), attempt.prior)) {
            throw new IOException("Could not verify retained document: " + path, failure);
        }
        return new DurableWriteResult.NotCommitted<>(attempt.prior, failure, warnings);
    }

    private void writeStaged(
            Path target, byte[] bytes, List<StorageWarning> warnings, StagedPublication publication)
            throws IOException {
        // The staging file sits in the target's own directory, named "<target>." plus a unique
        // part plus ".tmp", so the move stays within one filesystem.
        var staging = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(staging, bytes);
            // Contents are forced before publication, so the published name never points at
            // unflushed data.
            files.forceFile(staging);
            publication.publish(staging, target);
        } finally {
            try {
                // Runs on success too; a cleanup failure becomes a warning so it cannot mask the
                // publication outcome.
                files.deleteStaging(staging);
            } catch (IOException cleanup) {
                warnings.add(new StorageWarning("Delete staging file " + staging, cleanup));
            }
        }
    }

    private Snapshot<T> decode(byte[] bytes) throws IOException {
        if (bytes.length > maxBytes) {
            throw new IOException("Document exceeds size limit: " + path);
        }
        // The decoder gets its own copy and Snapshot clones frozen again, so neither the caller's
        // array nor the decoder can alter the stored bytes.
        var frozen = bytes.clone();
        return snapshot(frozen, decoder.decode(frozen.clone()));
    }

    private Optional<byte[]> readBytes(Path file) throws IOException {
        return readBytes(file, maxBytes);
    }

    public static Optional<byte[]> readBytes(Path file, int maxBytes) throws IOException {
        final BasicFileAttributes attributes;
        try {
            // Attributes are read without following links, so a symbolic link is not a regular
            // file and is rejected below.
            attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        if (!attributes.isRegularFile() || attributes.size() > maxBytes) {
            throw new IOException("Invalid document file: " + file);
        }
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the limit catches a file that grew after its size was checked:
            // with maxBytes 1024 and a file grown to 2000 bytes, 1025 bytes come back and the read
            // fails. Math.addExact throws ArithmeticException when maxBytes is Integer.MAX_VALUE.
            var bytes = input.readNBytes(Math.addExact(maxBytes, 1));
            if (bytes.length > maxBytes) {
                throw new IOException("Document exceeds size limit: " + file);
            }
            return Optional.of(bytes);
        }
    }

    private static boolean matches(Optional<byte[]> current, byte[] expected) {
        // An absent file never matches.
        return current.isPresent() && Arrays.equals(current.orElseThrow(), expected);
    }

    private static boolean matchesPrior(Optional<byte[]> current, Optional<? extends Snapshot<?>> prior) {
        // An absent prior means the document must not exist.
        return prior.isPresent() ? matches(current, prior.orElseThrow().bytes()) : current.isEmpty();
    }

}
