/*
 * Builds a private-host package for a committed match map and publishes it under its release id.
 * It copies the map metadata, two template trees, the acoustics and navigation blobs, an optional
 * cartography preview and optional panorama media into a staging "package" tree. It then hashes
 * each regular file into a manifest and zips the tree into package.zip with sorted entries and
 * zero timestamps. A release is derived from the archive digest, the tree is validated and
 * release.json is written. The source map is checked again for transactions, drafts and changed
 * bytes before the staging directory is moved into place. The cancelled supplier is polled between
 * the costly steps, and the finally block removes any staging directory left behind.
 */
package net.dornerex.veiled.map.packageio;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePreview;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.template.TemplateManifest;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapJson;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;

public final class MapPackageExporter {
    private MapPackageExporter() {
    }

    /**
     * Returns the release directory under the output directory. If an identical release already
     * exists there, that directory is returned. It throws IOException for non-match maps,
     * uncommitted or changed maps, symlinked templates or a conflicting existing release, and
     * CancellationException when cancelled.
     */
    public static Path export(MapDefinition map, Path maps, Path worlds, PanoramaStore panoramas,
                              MapSaveTransactionStore transactions, PackageExportConfiguration config,
                              String minecraftVersion, BooleanSupplier cancelled) throws IOException {
        if (map.kind() != MapKind.MATCH) {
            throw new IOException("Only match maps can be exported as private-host packages");
        }
        Path sourceMetadata = maps.resolve(map.id()).resolve("map.json");
        // The commit check runs before the hash snapshot, so the hash describes committed
        // metadata; the same check and the hash are repeated near the end.
        requireCommitted(map, sourceMetadata, transactions);
        String metadataHash = PackageHashes.sha256(sourceMetadata);
        Files.createDirectories(config.outputDirectory());
        // The staging directory is created inside the output directory, so the final ATOMIC_MOVE
        // stays on one file store.
        Path staging = Files.createTempDirectory(config.outputDirectory(), ".export-");
        try {
            Path root = Files.createDirectory(staging.resolve("package"));
            Path metadata = root.resolve("payload/maps/" + map.id() + "/map.json");
            Files.createDirectories(metadata.getParent());
            Files.copy(sourceMetadata, metadata);
            // The template id is turned into a single URL-safe path segment. For example, id "abc"
            // with artifact revision 4 gives revision path "YWJj/revisions/4".
            String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    map.worldTemplateId().getBytes(StandardCharsets.UTF_8));
            String revision = encoded + "/revisions/" + map.artifactRevision();
            // A TreeSet removes duplicate stems and sorts them, so the compatibility stem list is
            // the same on every export.
            TreeSet<String> stems = new TreeSet<>();
            for (String kind : List.of("templates", "match-templates")) {
                Path source = worlds.resolve(kind).resolve(revision);
                Path target = root.resolve("payload/worlds/" + kind + "/" + revision);
                // The whole source tree is walked first, so a symlink anywhere aborts the export
                // before anything is copied.
                try (Stream<Path> paths = Files.walk(source)) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        if (Files.isSymbolicLink(path)) {
                            throw new IOException("Symlink in published template");
                        }
                    }
                }
                FileTreeOps.copyTree(source, target, cancelled);
                // The stem is read from the copied tree and trimmed, so trailing newlines do not
                // reach the compatibility record.
                String stem = Files.readString(target.resolve("stem")).trim();
                stems.add(stem);
                // Applied to the copy in the package, with the map's template id and artifact
                // revision.
                TemplateManifest.makePortable(target, map.worldTemplateId(), map.artifactRevision());
            }
            // These are single files beside the revision path, for example
            // payload/worlds/acoustics/YWJj/revisions/4.bin.
            for (String kind : List.of("acoustics", "navigation")) {
                Path target = root.resolve("payload/worlds/" + kind + "/" + revision + ".bin");
                Files.createDirectories(target.getParent());
                Files.copy(worlds.resolve(kind).resolve(revision + ".bin"), target);
            }
            PackagePreview preview = null;
            // A preview exists only when cartography is present with at least one page. Its fixed
            // path is looked up again by the same literal when the release is built.
            if (map.cartography() != null && !map.cartography().pages().isEmpty()) {
                preview = new PackagePreview("preview/cartography.bin", "veiled-cartography-wire-v1",
                        map.cartography().basePageId());
                Files.createDirectories(root.resolve("preview"));
                Files.write(root.resolve(preview.path()), CartographyCodec.encode(map.cartography()));
            }
            MapCompatibility compatibility = new MapCompatibility(
                    minecraftVersion, 9, 10, 3, "standing-player-0.6x1.8-v5",
                    config.veiledBuildFingerprint(), config.registryProfileFingerprint(), List.copyOf(stems));
            PanoramaDescriptor panorama = null;
            if (map.panorama() != null) {
                // Panorama media is stored under a directory named by its content digest. The
                // descriptor records the size and digest of that media manifest.
                PanoramaStore.VerifiedPanorama media = panoramas.require(map.panorama().contentDigest());
                String prefix = "payload/media/panoramas/" + media.contentDigest() + "/";
                FileTreeOps.copyTree(media.root(), root.resolve(prefix), cancelled);
                Path mediaManifest = root.resolve(prefix + "manifest.json");
                panorama = new PanoramaDescriptor(map.panorama(), new PackageFile(prefix + "manifest.json",
                        Files.size(mediaManifest), media.contentDigest()));
            }
            // Entries are collected before package.json is written, so the manifest lists every
            // payload file but never itself. The sorted walk keeps the order stable.
            ArrayList<PackageFile> files = new ArrayList<>();
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.filter(p -> Files.isRegularFile(p)).sorted().toList()) {
                    if (cancelled.getAsBoolean()) {
                        throw new CancellationException("Export cancelled");
                    }
                    files.add(new PackageFile(PackagePaths.relative(root, path), Files.size(path),
                            PackageHashes.sha256(path)));
                }
            }
            // The format tag is v2 only when a panorama is included, matching the 2-versus-1 value
            // passed to the release below.
            PackageManifest manifest = new PackageManifest(
                    panorama == null ? "veiled-map-package-v1" : "veiled-map-package-v2",
                    map.id(), map.revision(), map.artifactRevision(), map.worldTemplateId(),
                    PackagePaths.relative(root, metadata), "veiled-precompiled-match-v1",
                    compatibility, files, preview, panorama);
            Files.writeString(root.resolve("package.json"), StrictJson.GSON.toJson(
                    VersionedCatalogueJson.packageJson(manifest)));
            Path archive = staging.resolve("package.zip");
            // This second walk runs after package.json exists, so the zip contains it. Sorted
            // entries and a zero time keep entry order and timestamps the same across exports of
            // the same content.
            try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive));
                 Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.filter(p -> Files.isRegularFile(p)).sorted().toList()) {
                    if (cancelled.getAsBoolean()) {
                        throw new CancellationException("Export cancelled");
                    }
                    ZipEntry entry = new ZipEntry(PackagePaths.relative(root, path));
                    entry.setTime(0L);
                    output.putNextEntry(entry);
                    Files.copy(path, output);
                    output.closeEntry();
                }
            }
            // The archive's SHA-256 becomes the selection digest and the release digest, so any
            // byte change in the zip yields a different release.
            String digest = PackageHashes.sha256(archive);
            InstalledMapSelection selection = new InstalledMapSelection(digest, map.id(), map.revision(),
                    map.worldTemplateId(), map.artifactRevision());
            // The preview entry is taken from the hashed manifest list, so the release carries the
            // same size and digest as package.json.
            PackageFile previewFile = preview == null ? null : files.stream()
                    .filter(file -> file.path().equals("preview/cartography.bin")).findFirst().orElseThrow();
            MapRelease release = new MapRelease(
                    digest, map.displayName(), "", map.capacity(), selection, Files.size(archive),
                    compatibility, previewFile, panorama, panorama == null ? 1 : 2);
            // Validation runs on the staged tree before anything is published, using the
            // compatibility record just built.
            MapPackageValidator.validate(root, release, compatibility);
            Files.writeString(staging.resolve("release.json"), StrictJson.GSON.toJson(
                    VersionedCatalogueJson.releaseJson(release)));
            if (previewFile != null) {
                Files.copy(root.resolve(previewFile.path()), staging.resolve("cartography.bin"));
            }
            // Re-checking after all copying catches a transaction, draft or metadata edit that
            // appeared mid-export and would mix states in the package.
            requireCommitted(map, sourceMetadata, transactions);
            if (!metadataHash.equals(PackageHashes.sha256(sourceMetadata))) {
                throw new IOException("Published map changed during export");
            }
            // Only package.zip, release.json and the optional cartography.bin remain in staging
            // when it is forced to disk and moved.
            FileTreeOps.deleteTree(root);
            if (cancelled.getAsBoolean()) {
                throw new CancellationException("Export cancelled");
            }
            DurableFiles.forceTree(staging);
            Path target = config.outputDirectory().resolve(release.releaseId());
            // An existing target is accepted only if its release.json is byte-identical (mismatch
            // returns -1) and its zip has the same digest. This makes a repeated export
            // idempotent; anything else is a conflict.
            if (Files.exists(target)) {
                if (Files.mismatch(staging.resolve("release.json"), target.resolve("release.json")) != -1L
                        || !PackageHashes.sha256(target.resolve("package.zip")).equals(digest)) {
                    throw new IOException("Export release conflict");
                }
            } else {
                // The whole directory appears at once. The parent directory is then forced so that
                // the rename itself is durable.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
                DurableFiles.forceDirectory(config.outputDirectory());
            }
            return target;
        } finally {
            FileTreeOps.deleteTree(staging);
        }
    }

    /**
     * Rejects a pending transaction for the map id or its template id, a draft.json beside the
     * metadata, a schemaVersion other than 9, an artifactRevision of zero or less, and metadata
     * that parses to a definition unequal to the expected one.
     */
    private static void requireCommitted(MapDefinition expected, Path metadata,
                                         MapSaveTransactionStore transactions) throws IOException {
        if (transactions.hasTransactionForMap(expected.id())
                || transactions.hasTransactionForTemplate(expected.worldTemplateId())) {
            throw new IOException("Map has an unresolved publication or draft");
        }
        if (Files.exists(metadata.resolveSibling("draft.json"))) {
            throw new IOException("Map has an unresolved publication or draft");
        }
        JsonObject json = StrictJson.read(metadata, PackageLimits.DEFAULT.maximumJsonBytes());
        if (StrictJson.integer(json, "schemaVersion") != 9L
                || StrictJson.integer(json, "artifactRevision") <= 0L
                || !expected.equals(MapJson.create().fromJson(json, MapDefinition.class))) {
            throw new IOException("Published map identity changed");
        }
    }
}
