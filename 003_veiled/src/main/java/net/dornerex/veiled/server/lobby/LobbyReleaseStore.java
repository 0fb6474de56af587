/*
 * Stores lobby release manifests as JSON files in one directory and checks each release against
 * the world template and acoustic files under a world root. The constructors normalize both paths,
 * create an inventory helper and a seal helper that share this store, and may rebuild the
 * inventory at once. Writes run through writeLocked, which takes this object's monitor and a
 * non-blocking file lock. Reads check the directory and then read a manifest capped in size.
 * Verification validates the map definition, then compares a freshly computed SHA-256 inventory of
 * template, match-variant and acoustic files with the artifacts the release recorded.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticMapValidator;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.template.TemplateManifest;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.spatial.SpatialDestinations;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;
import net.dornerex.veiled.server.lobby.content.PublicationContentScanner;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.tutorial.TutorialLessonRegistry;

public final class LobbyReleaseStore {
    /**
     * Stored absolute and normalized, so the startsWith and equality checks against real paths
     * compare like with like.
     */
    private final Path directory;
    /**
     * Every source and artifact path must lie under this root; artifact paths in a release are
     * recorded relative to it.
     */
    private final Path worldRoot;
    private final WorldTemplateStore templates;
    private final AcousticArtifactStore acoustics;
    private final LobbyReleaseInventory inventory;
    private final LobbySealOperations seals;

    /**
     * Chooses what the constructor does with the inventory: SCAN rebuilds it now, DEFER calls
     * defer on it, IGNORE leaves it untouched.
     */
    public enum InventoryStartup {
        SCAN,
        DEFER,
        IGNORE
    }

    public LobbyReleaseStore(
            Path directory,
            Path worldRoot,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            SpatialArtifactPins pins
    ) {
        this(
                directory,
                worldRoot,
                templates,
                acoustics,
                pins,
                new IoCancellation()
        );
    }

    public LobbyReleaseStore(
            Path directory,
            Path worldRoot,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            SpatialArtifactPins pins,
            IoCancellation cancellation
    ) {
        this(directory, worldRoot, templates, acoustics, pins, cancellation, InventoryStartup.SCAN);
    }

    /**
     * The boolean maps true to SCAN and false to IGNORE, so this form never defers.
     */
    public LobbyReleaseStore(
            Path directory,
            Path worldRoot,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            SpatialArtifactPins pins,
            boolean scanInventory
    ) {
        this(
                directory,
                worldRoot,
                templates,
                acoustics,
                pins,
                scanInventory ? InventoryStartup.SCAN : InventoryStartup.IGNORE
        );
    }

    public LobbyReleaseStore(
            Path directory,
            Path worldRoot,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            SpatialArtifactPins pins,
            InventoryStartup startup
    ) {
        this(directory, worldRoot, templates, acoustics, pins, new IoCancellation(), startup);
    }

    private LobbyReleaseStore(
            Path directory,
            Path worldRoot,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            SpatialArtifactPins pins,
            IoCancellation cancellation,
            InventoryStartup startup
    ) {
        // Checked before any field is set, so an already cancelled token aborts construction
        // outright.
        cancellation.check();
        this.directory = directory.toAbsolutePath().normalize();
        this.worldRoot = worldRoot.toAbsolutePath().normalize();
        this.templates = templates;
        this.acoustics = acoustics;
        // Both helpers receive this store before construction ends; templates and acoustics are
        // assigned first, and the inventory rebuild below runs only after both helpers exist.
        this.inventory = new LobbyReleaseInventory(this, this.directory, pins);
        this.seals = new LobbySealOperations(this, pins);
        switch (startup) {
            case SCAN -> inventory.rebuild(cancellation);
            case DEFER -> inventory.defer();
            case IGNORE -> {
            }
        }
    }

    /**
     * The ID is checked with LobbyRelease.validId before it is resolved, so an invalid ID throws
     * instead of naming a file; a valid ID "abc" maps to directory/abc.json.
     */
    Path path(String id) {
        if (!LobbyRelease.validId(id)) {
            throw new IllegalArgumentException("Invalid lobby release ID");
        }
        return directory.resolve(id + ".json");
    }

    @FunctionalInterface
    public interface IoOperation<T> {
        T run() throws IOException;
    }

    /**
     * toRealPath follows links and throws if the directory is missing, so any symbolic link in the
     * path makes the two paths differ and the check fail; the NOFOLLOW_LINKS test then rejects a
     * non-directory.
     */
    void requireDirectory() throws IOException {
        if (!directory.toRealPath().equals(directory)
                || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
        ) {
            throw new IOException("Invalid lobby release directory: " + directory);
        }
    }

    /**
     * The loop climbs to the nearest existing ancestor and requires it to be its own real path, so
     * directories are never created through a symbolic link. synchronized serializes callers
     * inside this JVM; tryLock returns null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM holds it on another channel, and both become
     * "busy" IOExceptions instead of waiting.
     */
    synchronized <T> T writeLocked(IoOperation<T> operation) throws IOException {
        Path ancestor = directory;
        while (ancestor != null && Files.notExists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
            ancestor = ancestor.getParent();
        }
        if (ancestor == null || !ancestor.toRealPath().equals(ancestor)) {
            throw new IOException("Lobby release directory has an invalid ancestor: " + directory);
        }
        DurableFiles.createDirectories(directory);
        requireDirectory();
        var lockPath = directory.resolve(".release.lock");
        // completed separates a failure of the operation, which is rethrown, from a failure while
        // try-with-resources closes the lock or channel, which is only logged once the value
        // exists.
        T value = null;
        boolean completed = false;
        try (
                var channel = FileChannel.open(
                        lockPath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS
                );
                var lock = channel.tryLock();
        ) {
            if (lock == null) {
                throw new IOException("Lobby release directory is busy");
            }
            value = operation.run();
            completed = true;
        } catch (OverlappingFileLockException busy) {
            throw new IOException("Lobby release directory is busy", busy);
        } catch (IOException failure) {
            if (!completed) {
                throw failure;
            }
            // The operation already succeeded; only releasing the lock failed.
            Veiled.LOGGER.warn("Could not close the lobby release directory lock", failure);
        }
        return value;
    }

    /**
     * The manifest is re-read while the lock is held, and the operation runs only if its identity
     * still equals the expected document's, so a change made since the caller read it surfaces as
     * an integrity exception.
     */
    public <T> T withCurrentDocument(LobbyReleaseCodec.Document expected, IoOperation<T> operation)
            throws IOException {
        return writeLocked(() -> {
            var current = readDocument(expected.release().releaseId());
            if (!current.identity().equals(expected.identity())) {
                throw new LobbyArtifactIntegrityException("Lobby release manifest changed");
            }
            return operation.run();
        });
    }

    public LobbyReleaseInventory inventory() {
        return inventory;
    }

    LobbySealOperations seals() {
        return seals;
    }

    public LobbyRelease read(String id) throws IOException {
        return readDocument(id).release();
    }

    public LobbyReleaseCodec.Document readDocument(String id) throws IOException {
        return readDocument(id, new IoCancellation());
    }

    /**
     * The bytes are read by readManifest and then decoded; the cancellation token applies only to
     * the reading.
     */
    public LobbyReleaseCodec.Document readDocument(String id, IoCancellation cancellation) throws IOException {
        return LobbyReleaseCodec.decode(id, readManifest(id, cancellation));
    }

    public byte[] readManifest(String id) throws IOException {
        return readManifest(id, new IoCancellation());
    }

    public byte[] readManifest(String id, IoCancellation cancellation) throws IOException {
        requireDirectory();
        return readManifestFile(path(id), cancellation);
    }

    /**
     * Attributes are read without following links, so a symbolic link or a file over 16777216
     * bytes (16 MiB) is rejected before it is opened. Reading up to 16777217 bytes catches a file
     * that grew after that check: one extra byte makes the length exceed the limit.
     */
    public static byte[] readManifestFile(Path file, IoCancellation cancellation) throws IOException {
        cancellation.check();
        var attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()
                || attributes.size() > 16777216L
        ) {
            throw new LobbyReleaseCodec.InvalidManifest("Invalid lobby release manifest: " + file, null);
        }
        try (
                var input = new CancellationInputStream(
                        Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS),
                        cancellation::check
                )
        ) {
            var bytes = input.readNBytes(16777217);
            if (bytes.length > 16777216) {
                throw new LobbyReleaseCodec.InvalidManifest("Lobby release metadata is too large", null);
            }
            return bytes;
        }
    }

    public static LobbyRelease decodeManifest(String id, byte[] bytes) throws IOException {
        return LobbyReleaseCodec.decode(id, bytes).release();
    }

    /**
     * prepare builds the document and publish writes it under a fresh random UUID. Only Committed
     * returns a release; NotCommitted and Unresolved both throw their cause, so the caller tells
     * them apart only by that exception.
     */
    public LobbyRelease seal(
            String id,
            MapDefinition definition,
            PrimaryLobbyHostContract host,
            HostContentSnapshot content
    ) throws IOException {
        DurableWriteResult<LobbyReleaseCodec.Document> result =
                seals.publish(UUID.randomUUID(), seals.prepare(id, definition, host, content));
        return switch (result) {
            case DurableWriteResult.Committed<LobbyReleaseCodec.Document> committed -> committed.value().release();
            case DurableWriteResult.NotCommitted<LobbyReleaseCodec.Document> rejected -> throw rejected.cause();
            case DurableWriteResult.Unresolved<LobbyReleaseCodec.Document> uncertain -> throw uncertain.cause();
        };
    }

    /**
     * Builds the release from the verified definition and its artifact inventory only; unlike
     * snapshot it records no host contract and scans no content.
     */
    public LobbyRelease previewSnapshot(String id, MapDefinition definition) throws IOException {
        var cancellation = new IoCancellation();
        verifyDefinition(definition, cancellation);
        return new LobbyRelease(
                id,
                1,
                "standing-player-0.6x1.8-v5",
                definition,
                inventory(definition, cancellation)
        );
    }

    /**
     * host and content must be non-null. The definition is verified and its artifacts inventoried
     * first, and then both the authoring and the match-variant revision roots are scanned against
     * the host content to produce the requirements.
     */
    LobbyRelease snapshot(
            String id,
            MapDefinition definition,
            PrimaryLobbyHostContract host,
            HostContentSnapshot content
    ) throws IOException {
        Objects.requireNonNull(host);
        Objects.requireNonNull(content);
        var cancellation = new IoCancellation();
        verifyDefinition(definition, cancellation);
        var artifacts = inventory(definition, cancellation);
        var authoringRoot = templates.revisionPath(
                definition.worldTemplateId(),
                definition.artifactRevision()
        );
        var runtimeRoot = templates.matchVariants().revisionPath(
                definition.worldTemplateId(),
                definition.artifactRevision()
        );
        var requirements =
                new PublicationContentScanner(content, cancellation).scan(authoringRoot, runtimeRoot);
        return new LobbyRelease(
                id,
                3,
                "standing-player-0.6x1.8-v5",
                definition,
                artifacts,
                host.mapCompatibility(),
                host.adapterContract(),
                requirements
        );
    }

    /**
     * The stem file under the match-variant revision is read only after verifySourcePath accepts
     * it. Reading 257 bytes detects anything over 256. The decoder from newDecoder reports
     * malformed UTF-8 as an exception instead of replacing it, and the stripped text must look
     * like namespace:path, so "veiled:lobby/main" passes but "Veiled:lobby" fails on the capital
     * letter.
     */
    public String runtimeStem(LobbyRelease release) throws IOException {
        var map = release.definition();
        var stem = templates.matchVariants()
                .revisionPath(map.worldTemplateId(), map.artifactRevision())
                .resolve("stem");
        verifySourcePath(stem);
        try (var input = Files.newInputStream(stem, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(257);
            if (bytes.length > 256) {
                throw new LobbyArtifactIntegrityException("Lobby runtime stem identifier is too long");
            }
            var decoder = StandardCharsets.UTF_8.newDecoder();
            String id = decoder.decode(ByteBuffer.wrap(bytes)).toString().strip();
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new LobbyArtifactIntegrityException("Invalid lobby runtime stem identifier");
            }
            return id;
        }
    }

    public void verify(LobbyRelease release) throws IOException {
        verify(release, new IoCancellation());
    }

    /**
     * The definition is verified first. Both artifact lists are then keyed by path, so the order
     * in the release does not matter, but each recorded artifact must equal the recomputed one at
     * the same path, and neither side may hold a path the other lacks.
     */
    public void verify(LobbyRelease release, IoCancellation cancellation) throws IOException {
        verifyDefinition(release.definition(), cancellation);
        if (!inventoryByPath(inventory(release.definition(), cancellation))
                .equals(inventoryByPath(release.artifacts()))
        ) {
            throw new LobbyArtifactIntegrityException("Lobby release artifact inventory or digest mismatch");
        }
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate path, so a release listing one
     * path twice fails here.
     */
    private static Map<String, LobbyRelease.Artifact> inventoryByPath(List<LobbyRelease.Artifact> artifacts) {
        return artifacts.stream()
                .collect(Collectors.toMap(LobbyRelease.Artifact::path, artifact -> artifact));
    }

    /**
     * Requires schema version 9, the LOBBY kind and a clean validation report, then the tutorial
     * rules. For both template stores it needs the manifest and stem to be real regular files
     * under the world root and the manifest to validate. The acoustic and navigation files must
     * pass the same path check, the topology must require navigation and a match template and pass
     * acoustic validation, and the navigation artifact must hold every destination the map
     * requires.
     */
    private void verifyDefinition(MapDefinition map, IoCancellation cancellation) throws IOException {
        cancellation.check();
        var report = new MapValidationService().validateDefinition(map);
        if (map.schemaVersion() != 9
                || map.kind() != MapKind.LOBBY
                || !report.valid()
        ) {
            throw new LobbyArtifactIntegrityException("Invalid lobby definition: " + report.issues());
        }
        try {
            TutorialLessonRegistry.validate(map);
        } catch (IOException invalid) {
            throw new LobbyArtifactIntegrityException(invalid.getMessage(), invalid);
        }
        var templateId = map.worldTemplateId();
        var revision = map.artifactRevision();
        for (var store : List.of(templates, templates.matchVariants())) {
            var root = store.revisionPath(templateId, revision).toAbsolutePath().normalize();
            verifySourcePath(root.resolve("manifest.json"));
            verifySourcePath(root.resolve("stem"));
            TemplateManifest.validate(root, templateId, revision, true, cancellation);
        }
        verifySourcePath(acoustics.path(templateId, revision));
        verifySourcePath(acoustics.navigationArtifacts().path(templateId, revision));
        var topology = acoustics.load(templateId, revision, cancellation);
        cancellation.check();
        if (!topology.requiresNavigation()
                || !topology.requiresMatchTemplate()
                || !new AcousticMapValidator()
                        .validate(map, topology).valid()
        ) {
            throw new LobbyArtifactIntegrityException("Lobby compiled capabilities are invalid");
        }
        // The navigation artifact is opened in try-with-resources, so it is closed even when
        // destination validation fails.
        try (
                var artifact =
                        acoustics.navigationArtifacts().loadArtifact(templateId, revision, cancellation)
        ) {
            try {
                artifact.validateDestinations(
                        SpatialDestinations.required(map),
                        cancellation::check
                );
            } catch (
                    VeiledOperationException invalid
            ) {
                throw new LobbyArtifactIntegrityException(
                        "Lobby navigation destinations are invalid",
                        invalid
                );
            }
        }
        cancellation.check();
    }

    /**
     * The path must be under worldRoot, must equal its real path, so no symbolic link appears
     * anywhere along it, and must be a regular file itself; toRealPath also throws if the file is
     * missing.
     */
    private void verifySourcePath(Path path) throws IOException {
        var file = path.toAbsolutePath().normalize();
        if (!file.startsWith(worldRoot)
                || !file.equals(file.toRealPath())
                || !Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                        .isRegularFile()
        ) {
            throw new LobbyArtifactIntegrityException("Invalid lobby artifact path: " + path);
        }
    }

    /**
     * Walks the revision root of both template stores; Files.walk does not follow links, so a link
     * is seen as itself and aborts the walk. Only regular files are kept, and then the acoustic
     * and navigation files are added. Each path must sit under worldRoot and is recorded with its
     * path relative to that root, its size and its SHA-256. The list is sorted by path and
     * returned as an unmodifiable copy.
     */
    private List<LobbyRelease.Artifact> inventory(MapDefinition map, IoCancellation cancellation)
            throws IOException {
        var paths = new ArrayList<Path>();
        for (var store : List.of(templates, templates.matchVariants())) {
            var root = store.revisionPath(map.worldTemplateId(), map.artifactRevision());
            try (var stream = Files.walk(root)) {
                for (var iterator = stream.iterator(); iterator.hasNext(); ) {
                    var path = iterator.next();
                    cancellation.check();
                    if (Files.isSymbolicLink(path)) {
                        throw new IOException("Symbolic link in lobby artifacts");
                    }
                    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        paths.add(path);
                    }
                }
            }
        }
        paths.add(acoustics.path(map.worldTemplateId(), map.artifactRevision()));
        paths.add(acoustics.navigationArtifacts().path(map.worldTemplateId(), map.artifactRevision()));
        var artifacts = new ArrayList<LobbyRelease.Artifact>();
        for (var path : paths) {
            cancellation.check();
            var absolute = path.toAbsolutePath().normalize();
            // The acoustic paths never went through the walk's link test, so this check is the
            // only one they get here.
            if (!absolute.startsWith(worldRoot) || Files.isSymbolicLink(path)) {
                throw new IOException("Artifact outside world storage");
            }
            artifacts.add(new LobbyRelease.Artifact(
                    PackagePaths.relative(worldRoot, absolute),
                    Files.size(absolute),
                    digest(absolute, cancellation)
            ));
        }
        cancellation.check();
        artifacts.sort(Comparator.comparing(LobbyRelease.Artifact::path));
        cancellation.check();
        return List.copyOf(artifacts);
    }

    public static void verifyFiles(Path root, LobbyRelease release) throws IOException {
        verifyFiles(root, release, new IoCancellation());
    }

    /**
     * The root is resolved to its real path once. Each recorded artifact is resolved under it and
     * must stay inside it, be its own real path, be a regular file and match the recorded length
     * and digest. Only the listed artifacts are checked; other files under the root are not looked
     * at.
     */
    public static void verifyFiles(Path root, LobbyRelease release, IoCancellation cancellation)
            throws IOException {
        cancellation.check();
        var canonical = root.toRealPath();
        for (var artifact : release.artifacts()) {
            cancellation.check();
            var path = PackagePaths.resolve(canonical, artifact.path()).normalize();
            // The size is compared before hashing, so a file whose length differs fails without
            // being read.
            if (!path.startsWith(canonical)
                    || !path.toRealPath().equals(path)
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) != artifact.length()
                    || !digest(path, cancellation).equals(artifact.sha256())
            ) {
                throw new LobbyArtifactIntegrityException("Lobby artifact mismatch: " + artifact.path());
            }
        }
    }

    /**
     * Reads the file in 64 KiB chunks, checking cancellation after each chunk, and returns the
     * hash as lowercase hex. The AssertionError is reached only if the platform lacks SHA-256,
     * which every Java platform is required to provide.
     */
    private static String digest(Path file, IoCancellation cancellation) throws IOException {
        try {
            var hash = MessageDigest.getInstance("SHA-256");
            try (var input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                for (var buffer = new byte[65536]; ; ) {
                    var count = input.read(buffer);
                    if (count == -1) break;
                    cancellation.check();
                    hash.update(buffer, 0, count);
                }
            }
            cancellation.check();
            return HexFormat.of().formatHex(hash.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }
}
