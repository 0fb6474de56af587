/*
 * Zips a map package the way an export lays it out and checks that PackageArchive.extract installs
 * it, reporting its work phases in order. It also checks that validate notices a file changed
 * later, and that corrupted, escaping, undeclared or over-limit archives are refused. contents
 * produces the entries with package.json last, zip writes them in that order, and release derives
 * a MapRelease whose id and selection digest are the archive's own SHA-256 and whose size is the
 * file's size. Any change to the zip bytes after release is computed therefore has to surface as a
 * mismatch.
 */
package net.dornerex.veiled.hosting.catalogue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageArchive;
import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A map package zipped as the exporter does, then installed from the archive. */
class PackageArchiveTest {
    /**
     * CatalogueJsonTest in the same package reuses this compatibility for its releases.
     */
    static final MapCompatibility COMPATIBILITY = new MapCompatibility("1.21.11", 9, 10, 3,
            "standing-player-0.6x1.8-v5", "build", "veiled-world-content-v1:" + "0".repeat(64),
            List.of("minecraft:overworld"));

    @TempDir
    Path temp;

    /** Package contents by path, package.json last. */
    static Map<String, byte[]> contents() {
        // The revision folder is the URL-safe, unpadded Base64 of the template id "manor_t",
        // followed by "/revisions/1". Every world file below is placed under it.
        var revision = Base64.getUrlEncoder().withoutPadding().encodeToString("manor_t".getBytes(StandardCharsets.UTF_8))
                + "/revisions/1";
        // Insertion order fixes the zip entry order. package.json is added only after the
        // inventory has been built, so it is the last entry and is not listed in its own
        // inventory.
        var files = new LinkedHashMap<String, byte[]>();
        files.put("payload/maps/manor/map.json", "{}".getBytes(StandardCharsets.UTF_8));
        files.put("payload/worlds/acoustics/" + revision + ".bin", new byte[] {1});
        files.put("payload/worlds/navigation/" + revision + ".bin", new byte[] {2});
        // Both world kinds get the same three files, bringing the package to ten entries with
        // package.json.
        for (var kind : List.of("templates", "match-templates")) {
            var root = "payload/worlds/" + kind + "/" + revision + "/";
            files.put(root + "stem", "minecraft:overworld".getBytes(StandardCharsets.UTF_8));
            files.put(root + "manifest.json", "{}".getBytes(StandardCharsets.UTF_8));
            files.put(root + "dimension/region/r.0.-1.mca", new byte[] {3, 4, 5});
        }
        var inventory = new ArrayList<PackageFile>();
        // Every inventory entry's size and SHA-256 come from the exact bytes that will be zipped,
        // so the installed files can be checked against them.
        files.forEach((path, bytes) -> inventory.add(new PackageFile(path, bytes.length, PackageHashes.sha256(bytes))));
        // The map id, the numbers 2 and 1 and the template id here are repeated in the
        // InstalledMapSelection that release builds at 400.
        var manifest = new PackageManifest(PackageManifest.FORMAT, "manor", 2, 1, "manor_t",
                "payload/maps/manor/map.json", PackageManifest.READINESS, COMPATIBILITY, inventory, null);
        files.put("package.json", StrictJson.GSON.toJson(VersionedCatalogueJson.packageJson(manifest)).getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private Path zip(Map<String, byte[]> files) throws IOException {
        var archive = Files.createTempFile(temp, "package", ".zip");
        try (var output = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (var file : files.entrySet()) {
                output.putNextEntry(new ZipEntry(file.getKey()));
                output.write(file.getValue());
                output.closeEntry();
            }
        }
        return archive;
    }

    private static MapRelease release(Path archive) throws IOException {
        var digest = PackageHashes.sha256(archive);
        // The archive digest is used both as the release id and as the selection's archive hash.
        return new MapRelease(digest, "Manor", "", 8, new InstalledMapSelection(digest, "manor", 2, "manor_t", 1),
                Files.size(archive), COMPATIBILITY, null);
    }

    @Test
    void publishedArchiveInstallsAndItsInventoryIsVerified() throws IOException {
        var archive = zip(contents());
        var staging = Files.createDirectory(temp.resolve("staging"));
        var phases = new ArrayList<PackageWorkPhase>();
        // The supplier that always answers false means the work is never cancelled, and
        // phases::add records each phase as it is reported.
        var manifest = PackageArchive.extract(archive, staging, release(archive), PackageLimits.DEFAULT, () -> false, phases::add);
        assertEquals("manor", manifest.mapId());
        assertEquals(List.of(PackageWorkPhase.VERIFYING_ARCHIVE, PackageWorkPhase.EXTRACTING, PackageWorkPhase.VALIDATING_CONTENT), phases);

        // An installed file changed afterwards no longer matches its declared hash.
        Files.write(staging.resolve("payload/maps/manor/map.json"), "[]".getBytes(StandardCharsets.UTF_8));
        // validate runs against the staging folder alone, without the archive, and must find the
        // rewritten map.json.
        var failure = assertThrows(IOException.class, () -> PackageArchive.validate(staging, release(archive), PackageLimits.DEFAULT));
        assertTrue(failure.getMessage().startsWith("Inventory integrity mismatch"));
    }

    @Test
    void tamperedUnsafeOrOversizedArchivesAreRefused() throws IOException {
        var archive = zip(contents());
        var release = release(archive);
        var bytes = Files.readAllBytes(archive);
        // The release was computed before this one-bit flip in the middle byte, so the archive's
        // hash no longer matches and extract reports an archive integrity mismatch.
        bytes[bytes.length / 2] ^= 1;
        Files.write(archive, bytes);
        assertEquals("Archive integrity mismatch", assertThrows(IOException.class, () -> PackageArchive.extract(
                archive, Files.createDirectory(temp.resolve("a")), release, PackageLimits.DEFAULT, () -> false)).getMessage());

        var escaping = new LinkedHashMap<>(contents());
        // "../escape.txt" resolves outside the staging folder. release(unsafe) is computed from
        // the new zip so its hash matches, and only the entry path can cause the refusal; 434
        // confirms nothing was written beside the staging folders.
        escaping.put("../escape.txt", new byte[] {1});
        var unsafe = zip(escaping);
        assertThrows(IOException.class, () -> PackageArchive.extract(unsafe, Files.createDirectory(temp.resolve("b")),
                release(unsafe), PackageLimits.DEFAULT, () -> false));
        assertFalse(Files.exists(temp.resolve("escape.txt")));

        var undeclared = new LinkedHashMap<>(contents());
        // extra.txt is not in package.json's inventory. Its release again matches the archive, so
        // the undeclared entry is the only fault.
        undeclared.put("extra.txt", new byte[] {1});
        var extra = zip(undeclared);
        assertThrows(IOException.class, () -> PackageArchive.extract(extra, Files.createDirectory(temp.resolve("c")),
                release(extra), PackageLimits.DEFAULT, () -> false));

        var fine = zip(contents());
        // Only the first argument, 5, is below what the package needs, since it has ten entries.
        // The others are 1,048,576, and the message confirms it is the entry limit that trips.
        var tight = new PackageLimits(5, 1L << 20, 1L << 20, 1L << 20, 1 << 20);
        assertEquals("Archive entry limit", assertThrows(IOException.class, () -> PackageArchive.extract(
                fine, Files.createDirectory(temp.resolve("d")), release(fine), tight, () -> false)).getMessage());
    }
}
