/*
 * Builds a release folder the way an exporter leaves it, serves it with CatalogueStandIn on a free
 * local port, and checks two things. PublishedCatalogue must list exactly that release, and
 * MapPackageInstaller must download the whole archive and report its phases in order until the
 * content check rejects the payload. export writes the payload entries, records each one's size
 * and SHA-256 in the manifest, then hashes the finished zip to name the release folder. The same
 * COMPATIBILITY value goes into the manifest, the release record and the install call, so all
 * three agree.
 */
package net.dornerex.veiled.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.packageio.MapPackageInstaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.catalogue.CatalogueStandIn;

/**
 * A release exported into the catalogue stand-in's folder is listed by the catalogue client, and
 * the installer authenticates it, finds its family, downloads and verifies the archive and
 * extracts it; the placeholder map payload then fails the content validation that follows.
 */
class CatalogueInstallTest {
    /**
     * Shared by the manifest, the release record and the install call; its values are passed as
     * they are.
     */
    private static final MapCompatibility COMPATIBILITY = new MapCompatibility("26.3", 9, 10, 3,
            "standing-player-0.6x1.8-v5", "build", "veiled-world-content-v1:" + "0".repeat(64),
            List.of("minecraft:overworld"));

    /**
     * A fresh folder for each test, holding both the releases and the installed packages.
     */
    @TempDir
    Path temp;

    @Test
    void listedReleaseDownloadsAndExtractsThroughTheInstaller() throws Exception {
        var release = export(temp.resolve("releases"));
        // Port 0 lets the server pick a free port, which port() reads back.
        try (var catalogue = new CatalogueStandIn(temp.resolve("releases"), 0)) {
            var origin = URI.create("http://127.0.0.1:" + catalogue.port() + "/");
            try (var client = new PublishedCatalogue(origin)) {
                // list() must return exactly the exported release, equal to the record built in
                // export.
                assertEquals(List.of(release), client.list());
            }
            var packages = temp.resolve("packages");
            var phases = new ArrayList<PackageWorkPhase>();
            var received = new AtomicLong();
            // The installer downloads from the same origin into the packages folder, with a
            // registry kept in that folder.
            try (var installer = new MapPackageInstaller(origin, packages, new InstalledPackageRegistry(packages))) {
                assertEquals("Invalid map package payload", assertThrows(IOException.class,
                        () -> installer.install(release, COMPATIBILITY, () -> false, received::set, phases::add)).getMessage());
            }
            // The last progress value equals the archive size, so the whole zip arrived before the
            // failure.
            assertEquals(release.archiveBytes(), received.get());
            // Content validation is reported twice before the install fails with the payload
            // error.
            assertEquals(List.of(PackageWorkPhase.DOWNLOADING, PackageWorkPhase.VERIFYING_ARCHIVE, PackageWorkPhase.EXTRACTING,
                    PackageWorkPhase.VALIDATING_CONTENT, PackageWorkPhase.VALIDATING_CONTENT), phases);
        }
    }

    /** release.json and package.zip under releases/<releaseId>/, as MapPackageExporter leaves them. */
    private static MapRelease export(Path releases) throws IOException {
        // Revision folders are named by the template id in unpadded URL-safe Base64 followed by
        // /revisions/1; that alphabet has no slash, so the name adds no extra path level.
        var revision = Base64.getUrlEncoder().withoutPadding().encodeToString("manor_t".getBytes(StandardCharsets.UTF_8)) + "/revisions/1";
        // LinkedHashMap keeps insertion order, so the zip lists entries in the order they are
        // added here, with package.json last.
        var files = new LinkedHashMap<String, byte[]>();
        // This map file's revision 2 and artifactRevision 1 match the manifest and the release's
        // selection.
        files.put("payload/maps/manor/map.json", "{\"schemaVersion\":9,\"revision\":2,\"artifactRevision\":1}".getBytes(StandardCharsets.UTF_8));
        files.put("payload/worlds/acoustics/" + revision + ".bin", new byte[] {1});
        files.put("payload/worlds/navigation/" + revision + ".bin", new byte[] {2});
        // Each of the two world kinds gets the same three files under its own root.
        for (var kind : List.of("templates", "match-templates")) {
            var root = "payload/worlds/" + kind + "/" + revision + "/";
            files.put(root + "stem", "minecraft:overworld".getBytes(StandardCharsets.UTF_8));
            files.put(root + "manifest.json", "{}".getBytes(StandardCharsets.UTF_8));
            files.put(root + "dimension/region/r.0.0.mca", new byte[] {3, 4, 5});
        }
        var inventory = new ArrayList<PackageFile>();
        // The inventory is taken before package.json is added, so it lists each payload file with
        // its length and SHA-256 but not the manifest itself.
        files.forEach((path, bytes) -> inventory.add(new PackageFile(path, bytes.length, PackageHashes.sha256(bytes))));
        files.put("package.json", StrictJson.GSON.toJson(VersionedCatalogueJson.packageJson(new PackageManifest(
                PackageManifest.FORMAT, "manor", 2, 1, "manor_t", "payload/maps/manor/map.json", PackageManifest.READINESS,
                COMPATIBILITY, inventory, null))).getBytes(StandardCharsets.UTF_8));
        // The zip is written to a staging folder first because the release folder is named after
        // the zip's digest, which is known only once the zip is complete.
        var staging = Files.createDirectories(releases.resolve("staging"));
        try (var zip = new ZipOutputStream(Files.newOutputStream(staging.resolve("package.zip")))) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        // This digest serves both as the release id and as the folder name.
        var digest = PackageHashes.sha256(staging.resolve("package.zip"));
        var release = new MapRelease(digest, "Manor", "", 8, new InstalledMapSelection(digest, "manor", 2, "manor_t", 1),
                Files.size(staging.resolve("package.zip")), COMPATIBILITY, null);
        Files.writeString(staging.resolve("release.json"), StrictJson.GSON.toJson(VersionedCatalogueJson.releaseJson(release)));
        // Renaming staging to releases/<digest> gives the layout the catalogue serves.
        Files.move(staging, releases.resolve(digest));
        return release;
    }
}
