/*
 * Opens a retained lobby bundle directory and checks it against an expected release identity
 * before anything uses it. `open` is the only way to build an instance, because the constructor is
 * private. It reads the manifest, compares its digest and its decoded identity with the expected
 * identity, then runs `verify`. `verify` requires that the top level holds only the manifest and
 * the worlds root, and that the worlds root holds exactly the declared artifacts. After that, the
 * accessors hand out read-only template and acoustic stores, leases and runtime stems, all rooted
 * at the same worlds directory. Failures are raised as `CandidateContentRejected`, whose reason
 * separates missing content, invalid content and a changed identity.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.server.lobby.LobbyArtifactIntegrityException;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;

public final class VerifiedLobbyBundle {
    public record BundleKey(UUID saveOwnerId, String manifestSha256) { }

    public interface BundleLease extends SpatialArtifactPins.Pin {
        BundleKey key();
    }

    /**
     * `verify` treats this name as one of only two entries allowed directly inside the bundle
     * directory.
     */
    static final String MANIFEST = "release.json";

    private final Path directory;
    private final Path worldRoot;
    private final UUID owner;
    private final LobbyReleaseCodec.Document document;
    private final SpatialArtifactPins pins;

    private VerifiedLobbyBundle(
        Path directory,
        UUID owner,
        LobbyReleaseCodec.Document document,
        SpatialArtifactPins pins
    ) {
        this.directory = directory;
        // `verify` compares listed entries against this exact resolved path, so the worlds root
        // must stay a direct child named "worlds".
        this.worldRoot = directory.resolve("worlds");
        this.owner = owner;
        this.document = document;
        this.pins = pins;
    }

    public Path worldRoot() {
        return worldRoot;
    }

    public WorldTemplateStore templates() {
        // A new read-only store is built on each call; `terrain` and `releaseStore` both reach
        // template data through here.
        return WorldTemplateStore.readOnly(worldRoot.resolve("templates"));
    }

    public AcousticArtifactStore acoustics() {
        return AcousticArtifactStore.readOnly(worldRoot.resolve("acoustics"));
    }

    public BundleLease retain() {
        try {
            // The checked `IOException` is wrapped as `UncheckedIOException` so that `retain`
            // needs no throws clause.
            return RetainedLobbyBundleStore.readLease(directory, owner, identity(), pins);
        } catch (IOException busy) {
            throw new UncheckedIOException(busy);
        }
    }

    public void requireMatches(
        PrimaryLobbyReceipt receipt,
        LobbyRelease release
    ) {
        // All three must hold: the receipt identity equals this bundle's identity, the decoded
        // release equals the supplied one, and the receipt's verified bundle id equals the
        // manifest SHA-256. Any one mismatch throws `IllegalArgumentException`.
        if (!receipt.identity().equals(identity())
            || !release().equals(release)
            || !receipt.verifiedBundleId().equals(identity().releaseManifestSha256())) {
            throw new IllegalArgumentException(
                "Installed primary lobby bundle does not match its receipt"
            );
        }
    }

    LobbyReleaseIdentity identity() {
        return document.identity();
    }

    LobbyRelease release() {
        return document.release();
    }

    LobbyReleaseCodec.Document document() {
        return document;
    }

    static VerifiedLobbyBundle open(
        Path directory,
        UUID owner,
        LobbyReleaseIdentity expected,
        SpatialArtifactPins pins,
        IoCancellation cancellation
    ) throws IOException {
        // Cancellation is checked before any file is touched.
        cancellation.check();
        PrimaryLobbyFiles.checkDirectories(directory);
        Path manifest = directory.resolve(MANIFEST);
        byte[] bytes;
        try {
            // A missing manifest file is reported as `ARTIFACT_MISSING`, and an unreadable
            // manifest as `MANIFEST_INVALID`.
            bytes = LobbyReleaseStore.readManifestFile(manifest, cancellation);
        } catch (NoSuchFileException missing) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.ARTIFACT_MISSING,
                "Retained lobby manifest is missing: " + manifest,
                missing
            );
        } catch (LobbyReleaseCodec.InvalidManifest invalid) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.MANIFEST_INVALID,
                invalid.getMessage(),
                invalid
            );
        }
        // The digest of the raw bytes is compared before decoding. A changed manifest is therefore
        // reported as `IDENTITY_CHANGED` even if it would decode cleanly.
        if (!PrimaryLobbyFiles.digest(bytes).equals(expected.releaseManifestSha256())) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.IDENTITY_CHANGED,
                "Retained lobby manifest digest differs: " + manifest,
                null
            );
        }
        LobbyReleaseCodec.Document document;
        try {
            document = LobbyReleaseCodec.decode(expected.releaseId(), bytes);
        } catch (LobbyReleaseCodec.InvalidManifest invalid) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.MANIFEST_INVALID,
                invalid.getMessage(),
                invalid
            );
        }
        // Even with a matching digest, the whole decoded identity must equal the expected one, not
        // just its manifest hash.
        if (!document.identity().equals(expected)) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.IDENTITY_CHANGED,
                "Retained lobby manifest identity differs: " + manifest,
                null
            );
        }
        VerifiedLobbyBundle bundle = new VerifiedLobbyBundle(directory, owner, document, pins);
        // Every instance returned by `open` has passed `verify`; a failure leaves no bundle
        // behind.
        bundle.verify(cancellation);
        return bundle;
    }

    /**
     * Runs the release store's own verification first and only then returns the runtime stem for
     * the release.
     */
    String verifyForInstallation(IoCancellation cancellation) throws IOException {
        LobbyReleaseStore store = releaseStore();
        store.verify(release(), cancellation);
        return store.runtimeStem(release());
    }

    /**
     * The terrain path is the match-variant revision directory for the identity's template id and
     * artifact revision, plus "dimension".
     */
    Path terrain() {
        return templates().matchVariants()
            .revisionPath(identity().templateId(), identity().artifactRevision())
            .resolve("dimension");
    }

    String runtimeStem() throws IOException {
        return releaseStore().runtimeStem(release());
    }

    private LobbyReleaseStore releaseStore() {
        // A fresh store is built on each call from the same directory, worlds root, stores and
        // pins.
        return new LobbyReleaseStore(directory, worldRoot, templates(), acoustics(), pins, false);
    }

    private void verify(IoCancellation cancellation) throws IOException {
        // Only the top level is listed here. For example, a stray "notes.txt" beside release.json
        // is rejected as `ARTIFACT_INVALID`.
        try (Stream<Path> entries = Files.list(directory)) {
            Optional<Path> unexpected = entries
                .filter(path -> !path.equals(worldRoot) && !path.equals(directory.resolve(MANIFEST)))
                .findFirst();
            if (unexpected.isPresent()) {
                throw new CandidateContentRejected(
                    CandidateContentRejected.Reason.ARTIFACT_INVALID,
                    "Unexpected retained lobby bundle entry " + unexpected.orElseThrow(),
                    null
                );
            }
        }
        PrimaryLobbyFiles.checkDirectories(worldRoot);
        try {
            LobbyReleaseStore.verifyFiles(worldRoot, release(), cancellation);
        } catch (NoSuchFileException missing) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.ARTIFACT_MISSING,
                "Retained lobby artifact is missing",
                missing
            );
        } catch (LobbyArtifactIntegrityException invalid) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.ARTIFACT_INVALID,
                invalid.getMessage(),
                invalid
            );
        }
        // Every file under the world root must be a declared artifact, and every artifact must be present.
        var paths = new HashSet<String>();
        // Declared relative paths go into a set; each file found below removes its entry, so each
        // declared path can match at most one file.
        for (var file : release().artifacts()) paths.add(file.path());
        try (var files = Files.walk(worldRoot)) {
            for (Iterator<Path> iterator = files.iterator(); iterator.hasNext();) {
                cancellation.check();
                Path file = iterator.next();
                // Links are not followed, so a symbolic link to a directory is not skipped here
                // and is then rejected by the regular-file check below.
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) continue;
                boolean declared;
                try {
                    // A path that `PackagePaths.relative` refuses is reported as
                    // `ARTIFACT_INVALID`, not as an argument error.
                    declared = paths.remove(PackagePaths.relative(worldRoot, file));
                } catch (IllegalArgumentException invalid) {
                    throw new CandidateContentRejected(
                        CandidateContentRejected.Reason.ARTIFACT_INVALID,
                        "Invalid retained lobby bundle path " + file,
                        invalid
                    );
                }
                // Rejects anything that is not a plain regular file, such as a link, and any file
                // whose path is not declared.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !declared) {
                    throw new CandidateContentRejected(
                        CandidateContentRejected.Reason.ARTIFACT_INVALID,
                        "Unexpected retained lobby bundle entry " + file,
                        null
                    );
                }
            }
        } catch (UncheckedIOException failure) {
            // The walk iterator reports I/O errors as `UncheckedIOException`; rethrowing the cause
            // gives callers the checked `IOException` that the rest of this method throws.
            throw failure.getCause();
        }
        // Whatever is left was declared but not found. For example, if a.bin and b.bin are
        // declared but only a.bin exists, b.bin remains and the bundle is reported as
        // `ARTIFACT_MISSING`.
        if (!paths.isEmpty()) {
            throw new CandidateContentRejected(
                CandidateContentRejected.Reason.ARTIFACT_MISSING,
                "Retained lobby bundle is incomplete",
                null
            );
        }
    }
}
