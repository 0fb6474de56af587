/*
 * Keeps an in-memory snapshot of the lobby release manifests in one directory, keeps their
 * artifact keys pinned through SpatialArtifactPins, and retires a single release by moving its
 * manifest under retired/<digest>/. A caller first calls rebuild to get a snapshot whose
 * generation number must be echoed in a RetireRequest. retire then checks that request against
 * fresh disk state, pins the release under a separate retirement owner, persists a retirement
 * intent and moves the file. reconcile inspects both paths to report the outcome as committed, not
 * committed or unresolved. The volatile snapshot and unresolved fields carry that state between
 * the synchronized methods; readPending reloads unresolved from disk after a restart.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.persistence.VersionedJsonEnvelope;
import net.dornerex.veiled.infrastructure.persistence.WriteIdentity;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

/** Tracks lobby release manifests and recovers their retirement. */
public final class LobbyReleaseInventory {
    /**
     * Upper bound on manifests counted by rebuild; reaching it turns the whole inventory into an
     * unreadable-inventory diagnostic instead of a partial list.
     */
    private static final int MAX_MANIFESTS = 16_384;
    private static final int MAX_INTENT_BYTES = 8 * 1024;
    private static final String RETIREMENT_DOCUMENT = "veiled-lobby-release-retirement";
    private final LobbyReleaseStore releases;
    private final Path directory;
    private final SpatialArtifactPins pins;
    /**
     * Pin owner name, made distinct per directory; the same name with a ":retirement" suffix is a
     * second owner that only ever holds the release being retired.
     */
    private final String retentionOwner;
    private final Path pendingPath;
    /**
     * Store for the single pending retirement intent file, read with an 8 KiB size bound and
     * decoded through VersionedJsonEnvelope under RETIREMENT_DOCUMENT, with operationId and
     * identity as the field set given to unwrapOrLegacy.
     */
    private final AtomicDocumentStore<RetirementIntent> pending;
    private final LobbyManifestRecovery manifestRecovery;
    /**
     * The first generation is random and below 2^53, so a RetireRequest built from another
     * instance's generation almost never matches; entries start empty and incomplete until rebuild
     * or defer runs.
     */
    private volatile Snapshot snapshot = new Snapshot(
            ThreadLocalRandom.current().nextLong(1L << 53), List.of(), false);
    /**
     * Retirement recorded before its move and cleared only once reconcile finds a clear outcome;
     * while it is set, retire refuses new work.
     */
    private volatile Retirement unresolved;

    LobbyReleaseInventory(
            LobbyReleaseStore releases, Path directory, SpatialArtifactPins pins) {
        this.releases = releases;
        this.directory = directory;
        this.pins = pins;
        this.retentionOwner = "lobby-release-inventory:" + directory;
        this.pendingPath = directory.resolve(".retirement.pending");
        this.manifestRecovery = new LobbyManifestRecovery(directory, pins);
        this.pending = new AtomicDocumentStore<>(
                pendingPath, MAX_INTENT_BYTES, bytes -> StrictJson.decode(
                        VersionedJsonEnvelope.unwrapOrLegacy(
                                StrictJson.parse(bytes), RETIREMENT_DOCUMENT,
                                Set.of("operationId", "identity")),
                        RetirementIntent.class));
    }

    LobbyManifestRecovery manifestRecovery() {
        return manifestRecovery;
    }

    /** Rejects release ids whose manifest file already exists in an archive. */
    void requireUnarchivedId(String releaseId) throws IOException {
        // A release id is rejected when its manifest filename appears under any retired/<folder>/
        // or any manifest-recovery/<folder>/manifest/ directory.
        Path source = releases.path(releaseId);
        String filename = source.getFileName().toString();
        requireAbsentFromArchive(directory.resolve("retired"), Path.of(filename));
        requireAbsentFromArchive(directory.resolve("manifest-recovery"), Path.of("manifest", filename));
    }

    /**
     * A missing root passes. An existing root must be its own canonical real path, and every
     * member must be a real directory, not a symlink or file; any entry at the candidate path,
     * including a dangling link, rejects the id.
     */
    private static void requireAbsentFromArchive(
            Path root, Path filename) throws IOException {
        if (java.nio.file.Files.notExists(
                root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!root.toRealPath().equals(root)) {
            throw new IOException("Invalid lobby release archive: " + root);
        }
        try (var folders = java.nio.file.Files.newDirectoryStream(root)) {
            for (Path folder : folders) {
                if (!java.nio.file.Files.isDirectory(
                        folder, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Invalid lobby release archive member: " + folder);
                }
                Path candidate = folder.resolve(filename);
                if (!java.nio.file.Files.notExists(
                        candidate, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Lobby release ID is reserved by its archive: "
                            + filename.getFileName());
                }
            }
        } catch (java.nio.file.DirectoryIteratorException failure) {
            // Unwraps the unchecked iteration error so callers only see the underlying
            // IOException.
            throw failure.getCause();
        }
    }

    /**
     * A healthy entry has an identity and a null diagnostic; an issue entry has a null identity, a
     * diagnostic code and usually an incident id that also appears in the log.
     */
    public record Entry(Path path, LobbyReleaseIdentity identity, String diagnostic, UUID incidentId) {
        public Entry(Path path, LobbyReleaseIdentity identity, String diagnostic) {
            this(path, identity, diagnostic, null);
        }
    }

    public record Snapshot(long generation, List<Entry> entries, boolean complete) {
        public Snapshot {
            // Copies the entries so the published snapshot cannot change afterwards; List.copyOf
            // also rejects null elements.
            entries = List.copyOf(entries);
        }
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public record RetireRequest(UUID operationId, String releaseId, String digest, long generation) {}

    public record RetiredRelease(LobbyReleaseIdentity identity, Path path) {}

    private record RetirementIntent(UUID operationId, LobbyReleaseIdentity identity) {}

    private record Retirement(
            WriteIdentity operation, LobbyReleaseIdentity identity, Path source, Path target) {}

    public Optional<UUID> unresolvedOperation() {
        // Reads the volatile field once so the null check and the id come from the same
        // retirement.
        Retirement attempt = unresolved;
        return attempt == null ? Optional.empty() : Optional.of(attempt.operation().operationId());
    }

    /**
     * Publishes an empty snapshot that keeps the old generation. It counts as complete only when
     * the directory is missing, and the pins are replaced with an empty set under the same flag.
     */
    void defer() {
        boolean complete = java.nio.file.Files.notExists(directory, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        pins.retain(retentionOwner, Set.of(), complete);
        snapshot = new Snapshot(
                snapshot.generation(), List.of(), complete);
    }

    /**
     * Each unreadable part becomes a diagnostic entry instead of aborting, so the snapshot, and
     * the pins derived from it, are complete only when no entry carries a diagnostic.
     */
    synchronized Snapshot rebuild(IoCancellation cancellation) {
        ArrayList<Entry> rebuilt = new ArrayList<>();
        try {
            if (!java.nio.file.Files.notExists(directory, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                releases.requireDirectory();
                try (Stream<Path> paths = java.nio.file.Files.list(directory)) {
                    Iterator<Path> manifests = paths
                            .filter(file -> file.getFileName().toString().endsWith(".json"))
                            .limit(MAX_MANIFESTS + 1L).sorted().iterator();
                    while (manifests.hasNext()) {
                        cancellation.check();
                        // With 16,385 manifests the 16,385th iteration throws here, the outer
                        // catch adds inventory-unreadable, and the snapshot is marked incomplete.
                        if (rebuilt.size() >= MAX_MANIFESTS) {
                            throw new IOException("Lobby release inventory exceeds its limit");
                        }
                        Path path = manifests.next();
                        String name = path.getFileName().toString();
                        // For example "alpha.json" yields the release id "alpha".
                        String releaseId = name.substring(0, name.length() - ".json".length());
                        try {
                            LobbyReleaseCodec.Document document = releases.readDocument(releaseId, cancellation);
                            rebuilt.add(new Entry(path, document.identity(), null));
                        } catch (IOException | IllegalArgumentException failure) {
                            // One bad manifest is recorded with its path and does not stop the
                            // scan of the others.
                            rebuilt.add(issue(path, "invalid-manifest", failure));
                        }
                    }
                }
            }
        } catch (IOException | java.io.UncheckedIOException failure) {
            rebuilt.add(issue(directory, "inventory-unreadable", failure));
        }
        try {
            readPending();
        } catch (IOException failure) {
            rebuilt.add(issue(pendingPath, "retirement-unreadable", failure));
            // An unreadable intent cannot show which release is being retired, so the retirement
            // owner is reported to the pins as unreadable.
            pins.unreadable(retentionOwner + ":retirement");
        }
        try {
            // A pending manifest quarantine adds a diagnostic entry, which keeps the snapshot
            // incomplete and so blocks retire.
            if (manifestRecovery.refreshPending()) {
                rebuilt.add(new Entry(
                        directory.resolve(".manifest-quarantine.pending"), null,
                        "manifest-quarantine-pending",
                        manifestRecovery.unresolvedOperation().orElse(null)));
            }
        } catch (IOException failure) {
            rebuilt.add(issue(directory, "manifest-quarantine-unreadable", failure));
        }
        cancellation.check();
        HashSet<SpatialArtifactPins.ArtifactKey> retained = new HashSet<>();
        for (Entry entry : rebuilt) {
            if (entry.identity() != null) {
                retained.add(key(entry.identity()));
            }
        }
        boolean complete = rebuilt.stream().allMatch(item -> item.diagnostic() == null);
        // Only entries with an identity are pinned; the completeness flag tells the pins whether
        // this set covers every manifest.
        pins.retain(retentionOwner, retained, complete);
        // incrementExact throws on overflow rather than wrapping; every rebuild gets a new
        // generation, which makes older RetireRequests stale.
        snapshot = new Snapshot(
                Math.incrementExact(snapshot.generation()), rebuilt, complete);
        return snapshot;
    }

    /**
     * Logs the failure with a random incident id and returns an entry without identity, so it is
     * never pinned and always marks the snapshot incomplete.
     */
    private static Entry issue(Path path, String diagnostic, Throwable cause) {
        UUID incidentId = UUID.randomUUID();
        net.dornerex.veiled.Veiled.LOGGER.warn(
                "Lobby release inventory incident {} for {} ({})", incidentId, path, diagnostic, cause);
        return new Entry(path, null, diagnostic, incidentId);
    }

    synchronized DurableWriteResult<RetiredRelease> retire(
            RetireRequest request, Set<LobbyReleaseIdentity> retained, boolean deploymentComplete)
            throws IOException {
        // Loads any persisted intent first, so an unresolved retirement left from an earlier run
        // blocks this one.
        readPending();
        if (manifestRecovery.refreshPending()) {
            throw new IOException("Reconcile the pending lobby manifest quarantine first");
        }
        if (unresolved != null) {
            throw new IOException("Reconcile the unresolved release retirement first");
        }
        // The request must carry the generation of the current complete snapshot, and both the
        // caller's deployment view and the pins must report complete retention.
        if (!snapshot.complete() || !deploymentComplete || !pins.retentionComplete()
                || snapshot.generation() != request.generation()) {
            throw new IOException("Release inventory or deployment retention must be refreshed before retirement");
        }
        LobbyReleaseCodec.Document document = releases.readDocument(request.releaseId());
        LobbyReleaseIdentity identity = document.identity();
        // The manifest is read again from disk; its digest must equal the requested one and its
        // identity must be one the snapshot listed.
        if (!identity.releaseManifestSha256().equals(request.digest())
                || snapshot.entries().stream().noneMatch(entry -> identity.equals(entry.identity()))) {
            throw new IOException("Release differs from the inspected manifest");
        }
        // A release named by any retained root, or whose template and artifact revision are
        // actively pinned, cannot be retired.
        if (retained.stream().anyMatch(root -> root.releaseId().equals(identity.releaseId()))
                || pins.activelyPinned(identity.templateId(), identity.artifactRevision())) {
            throw new IOException("Release is still retained: " + request.releaseId());
        }
        RetirementIntent intent = new RetirementIntent(
                Objects.requireNonNull(request.operationId()), identity);
        // The target is directory/retired/<digest>/<manifest filename>; its grandparent is the
        // retired root that requireUnarchivedId also scans.
        Retirement attempt = retirement(intent);
        Path parent = attempt.target().getParent();
        Path grandparent = parent.getParent();
        // The retired root and the digest folder must be canonical real paths, so the move cannot
        // be redirected through a symlink; an existing target is refused.
        if (!java.nio.file.Files.notExists(grandparent, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                && !grandparent.toRealPath().equals(grandparent)) {
            throw new IOException("Invalid retirement root");
        }
        DurableFiles.createDirectories(parent);
        if (!parent.toRealPath().equals(parent)) {
            throw new IOException("Invalid retirement directory");
        }
        if (!java.nio.file.Files.notExists(
                attempt.target(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Retirement target already exists");
        }
        // The release is pinned under the retirement owner and marked unresolved before the intent
        // is written or the file moved, so its artifact stays pinned while its manifest is outside
        // the inventory.
        retainRetirement(attempt);
        com.google.gson.JsonObject persisted = VersionedJsonEnvelope.wrap(
                RETIREMENT_DOCUMENT, StrictJson.GSON.toJsonTree(intent).getAsJsonObject());
        byte[] bytes = StrictJson.GSON.toJson(persisted).getBytes(StandardCharsets.UTF_8);
        IOException failure = null;
        try {
            pending.retainBackup(
                    pendingPath,
                    bytes);
            // The intent write comes before the move, so after a crash readPending can still find
            // which release may be half retired.
            java.nio.file.Files.move(attempt.source(), attempt.target(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            failure = error;
        }
        // A failed write or move is not thrown here; reconcile inspects the paths and decides the
        // result, carrying the failure along.
        return reconcile(request.operationId(), failure);
    }

    /**
     * Returns NotCommitted when the manifest is still only at its source, Committed when it is
     * only at the target, and Unresolved otherwise, including on any IOException raised while
     * checking.
     */
    synchronized DurableWriteResult<RetiredRelease> reconcile(
            UUID operationId, IOException mutationFailure) throws IOException {
        readPending();
        Retirement attempt = unresolved;
        if (attempt == null
                || !attempt.operation().operationId().equals(operationId)) {
            throw new IOException("Unknown retirement operation");
        }
        try {
            // The digest folder must still be a canonical real path before either path is trusted.
            Path retiredDirectory = attempt.target().getParent();
            if (!retiredDirectory.equals(retiredDirectory.toRealPath())) {
                throw new IOException("Invalid retirement directory");
            }
            Optional<LobbyReleaseIdentity> original =
                    identity(attempt.source(), attempt.identity().releaseId());
            Optional<LobbyReleaseIdentity> retired =
                    identity(attempt.target(), attempt.identity().releaseId());
            // The intended identity sits at the source and nothing is at the target: the
            // retirement did not happen, the intent is cleared, and the move failure or a generic
            // error is reported.
            if (original.filter(attempt.identity()::equals).isPresent() && retired.isEmpty()) {
                DurableFiles.forceFileMove(
                        attempt.source(),
                        attempt.target());
                clearRetirement();
                return new DurableWriteResult.NotCommitted<>(
                        Optional.empty(),
                        mutationFailure != null ? mutationFailure : new IOException(
                                "Release remains at its original path"),
                        List.of());
            }
            // The source is gone and the target holds the intended identity: the intent is cleared
            // and the inventory rebuilt, giving it a new generation.
            if (original.isEmpty()
                    && retired.filter(attempt.identity()::equals).isPresent()) {
                DurableFiles.forceFileMove(
                        attempt.target(),
                        attempt.source());
                clearRetirement();
                rebuild(new IoCancellation());
                return new DurableWriteResult.Committed<>(
                        new RetiredRelease(attempt.identity(), attempt.target()),
                        List.of());
            }
            // Any other combination, such as both paths present, both missing or a different
            // identity, keeps the intent and the pin for a later reconcile.
            throw new IOException("Uncertain release retirement paths for "
                    + attempt.identity().releaseId());
        } catch (IOException failure) {
            // The original move failure is attached as suppressed unless it is the same exception.
            if (mutationFailure != null && mutationFailure != failure) {
                failure.addSuppressed(mutationFailure);
            }
            return new DurableWriteResult.Unresolved<>(
                    attempt.operation(), failure, List.of());
        }
    }

    /**
     * Deletes the intent before releasing the retirement pin and clearing unresolved; if the
     * delete fails, the operation stays unresolved and pinned.
     */
    private void clearRetirement() throws IOException {
        java.nio.file.Files.deleteIfExists(pendingPath);
        DurableFiles.forceDirectory(directory);
        pins.retain(retentionOwner + ":retirement", Set.of(), true);
        unresolved = null;
    }

    /**
     * A missing directory leaves the current state untouched. A stored intent restores unresolved
     * and its pin, while no intent and no unresolved retirement release the retirement owner as
     * complete.
     */
    void readPending() throws IOException {
        if (java.nio.file.Files.notExists(directory, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        releases.requireDirectory();
        Optional<AtomicDocumentStore.Snapshot<RetirementIntent>> stored = pending.read();
        if (stored.isPresent()) {
            Retirement attempt = retirement(stored.orElseThrow().value());
            // A stored intent that differs from the retirement already in memory is refused
            // instead of replacing it.
            if (unresolved != null && !unresolved.equals(attempt)) {
                throw new IOException("Retirement intent changed while the previous operation was unresolved");
            }
            retainRetirement(attempt);
        } else if (unresolved == null) {
            pins.retain(retentionOwner + ":retirement", Set.of(), true);
        }
    }

    /**
     * Derives the retirement from the intent alone, so retire and readPending after a restart
     * compute the same source and target paths.
     */
    private Retirement retirement(RetirementIntent intent) {
        LobbyReleaseIdentity identity = intent.identity();
        String releaseId = identity.releaseId();
        String digest = identity.releaseManifestSha256();
        WriteIdentity operation = new WriteIdentity(
                "lobby-release-retirement:" + releaseId, intent.operationId(),
                digest, Optional.of(digest));
        Path source = releases.path(releaseId);
        return new Retirement(
                operation, identity, source,
                directory.resolve("retired").resolve(digest)
                        .resolve(source.getFileName()));
    }

    private void retainRetirement(Retirement attempt) {
        unresolved = attempt;
        pins.retain(
                retentionOwner + ":retirement", Set.of(key(attempt.identity())), false);
    }

    /**
     * A missing file yields empty; any other read or decode failure propagates, so reconcile
     * reports the operation as unresolved.
     */
    private static Optional<LobbyReleaseIdentity> identity(
            Path manifest, String releaseId) throws IOException {
        try {
            return Optional.of(LobbyReleaseCodec.decode(
                    releaseId, LobbyReleaseStore.readManifestFile(manifest, new IoCancellation()))
                    .identity());
        } catch (java.nio.file.NoSuchFileException missing) {
            return Optional.empty();
        }
    }

    /**
     * Pins are keyed by template id and artifact revision, so releases sharing both share one pin
     * key.
     */
    private static SpatialArtifactPins.ArtifactKey key(LobbyReleaseIdentity identity) {
        return new SpatialArtifactPins.ArtifactKey(
                identity.templateId(), identity.artifactRevision());
    }
}
