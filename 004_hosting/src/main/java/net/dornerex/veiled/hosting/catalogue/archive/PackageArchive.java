/*
 * Verifies a downloaded map package archive against its selected release, unpacks it into an empty
 * staging directory under size, count and naming limits, and then checks the unpacked tree against
 * the package manifest. extract runs in order, reporting VERIFYING_ARCHIVE, EXTRACTING and
 * VALIDATING_CONTENT through the progress callback, and finishes by calling validate on the
 * staging root. expandedBytes sums the declared entry sizes so that extract can check free disk
 * space before writing anything. validate can also run alone on an unpacked root. It returns the
 * decoded manifest only when the files on disk match the declared inventory by path, size and
 * SHA-256.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaValidator;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

import org.apache.commons.compress.archivers.zip.ZipFile;

public final class PackageArchive {
    private PackageArchive() {}

    /**
     * Sums the uncompressed sizes recorded in the zip directory without reading entry data. It
     * fails once the count of entries, directories included, exceeds maximumFiles, or when a size
     * is unknown (-1), larger than one file may be, or would push the total past
     * maximumExpandedBytes.
     */
    public static long expandedBytes(Path archive, PackageLimits limits) throws IOException {
        long total = 0;
        int count = 0;
        try (var zip = ZipFile.builder().setPath(archive).get()) {
            for (var entries = zip.getEntries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                if (++count > limits.maximumFiles()) throw new IOException("Archive entry limit");
                if (entry.isDirectory()) continue;
                long bytes = entry.getSize();
                // Comparing against the remaining allowance instead of adding to total cannot
                // overflow a long. For example, with 15 GiB already counted under a 16 GiB cap,
                // only entries of up to 1 GiB still fit.
                if (bytes < 0
                        || bytes > limits.maximumFileBytes()
                        || bytes > limits.maximumExpandedBytes() - total) {
                    throw new IOException("Archive expansion limit");
                }
                total += bytes;
            }
        }
        return total;
    }

    /**
     * Same as the full overload, but progress updates are dropped.
     */
    public static PackageManifest extract(
            Path archive, Path staging, MapRelease selected, PackageLimits limits, BooleanSupplier cancelled)
            throws IOException {
        return extract(archive, staging, selected, limits, cancelled, phase -> {});
    }

    public static PackageManifest extract(
            Path archive,
            Path staging,
            MapRelease selected,
            PackageLimits limits,
            BooleanSupplier cancelled,
            Consumer<PackageWorkPhase> progress)
            throws IOException {
        progress.accept(PackageWorkPhase.VERIFYING_ARCHIVE);
        // Size and hash are checked before anything is unpacked, so a truncated or substituted
        // download fails before the staging directory is touched.
        if (Files.size(archive) != selected.archiveBytes()
                || Files.size(archive) > limits.maximumArchiveBytes()
                || !PackageHashes.sha256(archive).equals(selected.selection().archiveSha256())) {
            throw new IOException("Archive integrity mismatch");
        }
        // Requiring an empty staging directory means CREATE_NEW below cannot meet leftovers, and
        // validate later sees only files from this archive.
        try (var entries = Files.list(staging)) {
            if (entries.findAny().isPresent()) throw new IOException("Staging directory is not empty");
        }
        var names = new HashSet<String>();
        var portable = new HashMap<String, String>();
        var files = new HashSet<String>();
        long total = 0;
        progress.accept(PackageWorkPhase.EXTRACTING);
        // Free space must cover the declared expanded size plus the 64 MiB reserve. addExact
        // throws ArithmeticException instead of wrapping, and expandedBytes has already enforced
        // the limits before any byte is written.
        StorageBudget.require(
                Files.getFileStore(staging).getUsableSpace(),
                Math.addExact(expandedBytes(archive, limits), StorageBudget.RESERVE_BYTES));
        try (var zip = ZipFile.builder().setPath(archive).get()) {
            for (var entries = zip.getEntries(); entries.hasMoreElements(); ) {
                // Cancellation is polled once per entry here and again per buffer during the copy;
                // CancellationException is unchecked and passes through the catch below.
                if (cancelled.getAsBoolean()) throw new CancellationException("Package installation cancelled");
                var entry = entries.nextElement();
                var value = entry.getName();
                // Zip directory entries end with a slash; stripping it lets directories go through
                // the same canonical-path and duplicate checks as files.
                if (entry.isDirectory() && value.endsWith("/"))
                    value = value.substring(0, value.length() - 1);
                PackagePaths.requireCanonical(value);
                // Keeps only the file-type bits of the Unix mode. 0 means no mode was stored;
                // otherwise a directory entry must be 0x4000 and a file entry must be 0x8000.
                int mode = entry.getUnixMode() & 0xf000;
                // Rejects entries whose data the library cannot read, symlinks, other file types,
                // repeated names, and any name beyond maximumFiles.
                if (!zip.canReadEntryData(entry)
                        || entry.isUnixSymlink()
                        || mode != 0 && mode != (entry.isDirectory() ? 0x4000 : 0x8000)
                        || !names.add(value)
                        || names.size() > limits.maximumFiles()) {
                    throw new IOException("Unsupported or duplicate archive entry");
                }
                // Walks every ancestor prefix, so a/b/c checks a, then a/b, then a/b/c. Each
                // prefix is recorded under its lower-cased form, so Maps/x after maps/x fails as a
                // case-only collision. A prefix already written as a file also fails, because it
                // cannot be a directory too.
                var pieces = value.split("/");
                var prefix = "";
                for (int i = 0; i < pieces.length; i++) {
                    prefix = prefix.isEmpty() ? pieces[i] : prefix + "/" + pieces[i];
                    var previous = portable.putIfAbsent(prefix.toLowerCase(Locale.ROOT), prefix);
                    if (previous != null && !previous.equals(prefix)
                            || i < pieces.length - 1 && files.contains(prefix)) {
                        throw new IOException("Archive filename collision");
                    }
                }
                var destination = PackagePaths.resolve(staging, value);
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                    continue;
                }
                // Records names written as regular files, which the ancestor check above consults
                // for later entries.
                files.add(value);
                if (entry.getSize() < 0 || entry.getSize() > limits.maximumFileBytes())
                    throw new IOException("Archive file size limit");
                // Parents are created on demand, because an archive need not list directory
                // entries before their files.
                Files.createDirectories(destination.getParent());
                long written = 0;
                try (var input = zip.getInputStream(entry);
                        var output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                    var buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (cancelled.getAsBoolean()) throw new CancellationException("Package installation cancelled");
                        // The limits are applied to bytes actually inflated, not just to the
                        // header size. An entry that inflates past its declared size therefore
                        // stops at the first buffer that would cross either cap.
                        if (read > limits.maximumExpandedBytes() - total
                                || read > limits.maximumFileBytes() - written) {
                            throw new IOException("Archive expansion limit");
                        }
                        written += read;
                        total += read;
                        output.write(buffer, 0, read);
                    }
                }
                // An entry that inflates to more or fewer bytes than its header states is rejected
                // even when it stays within every limit.
                if (written != entry.getSize()) throw new IOException("Archive entry size mismatch");
            }
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid archive path", malformed);
        }
        progress.accept(PackageWorkPhase.VALIDATING_CONTENT);
        return validate(staging, selected, limits);
    }

    /**
     * Decodes package.json under the JSON size cap and requires it to name the selected release.
     * It then walks the whole tree, matching every regular file except package.json to one
     * inventory entry by path, size and SHA-256, and requires that no entry is left unmatched. The
     * preview, the panorama descriptor and the panorama reference inside the map definition must
     * also agree with the release.
     */
    public static PackageManifest validate(Path root, MapRelease selected, PackageLimits limits) throws IOException {
        try {
            var manifest = VersionedCatalogueJson.decodePackage(
                    StrictJson.read(root.resolve("package.json"), limits.maximumJsonBytes()));
            var installed = selected.selection();
            // Every identity field must equal the selected release, so a well-formed package for
            // another map or revision is refused.
            if (!manifest.compatibility().equals(selected.compatibility())
                    || !manifest.mapId().equals(installed.mapId())
                    || !manifest.worldTemplateId().equals(installed.worldTemplateId())
                    || manifest.metadataRevision() != installed.metadataRevision()
                    || manifest.artifactRevision() != installed.artifactRevision()) {
                throw new IOException("Release identity mismatch");
            }
            if (manifest.files().size() > limits.maximumFiles()) throw new IOException("Inventory count limit");
            var declared = new HashMap<String, PackageFile>();
            // Entries are removed as files are matched, so whatever remains after the walk was
            // declared but never found.
            for (var file : manifest.files()) declared.put(file.path(), file);
            long total = 0;
            int seen = 0;
            try (var stream = Files.walk(root)) {
                for (var file : (Iterable<Path>) stream::iterator) {
                    // The interrupt flag is only read, not cleared, so the caller still sees it
                    // after the InterruptedIOException.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("Package validation cancelled");
                    // Symlinks are refused before the directory test, so a link is never accepted
                    // as either a directory or a file.
                    if (Files.isSymbolicLink(file)) throw new IOException("Symlink in package");
                    if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("Nonregular package entry");
                    }
                    // package.json counts toward the file and size limits even though it is not in
                    // the inventory.
                    if (++seen > limits.maximumFiles()) throw new IOException("Package file count limit");
                    var path = PackagePaths.relative(root, file);
                    long bytes = Files.size(file);
                    if (bytes > limits.maximumFileBytes() || bytes > limits.maximumExpandedBytes() - total) {
                        throw new IOException("Package size limit");
                    }
                    total += bytes;
                    if (path.equals("package.json")) continue;
                    // Using remove instead of get means a declared entry can match at most one
                    // file on disk.
                    var expected = declared.remove(path);
                    if (expected == null
                            || expected.bytes() != bytes
                            || !PackageHashes.sha256(file).equals(expected.sha256())) {
                        throw new IOException("Inventory integrity mismatch: " + path);
                    }
                }
            }
            if (!declared.isEmpty()) throw new IOException("Missing inventory files");
            // A preview in the release must appear in the manifest's file list. The release and
            // the manifest must either both have a preview or both lack one.
            if (selected.preview() != null && !manifest.files().contains(selected.preview())
                    || selected.preview() == null != (manifest.preview() == null)) {
                throw new IOException("Release preview mismatch");
            }
            if (!Objects.equals(selected.panorama(), manifest.panorama())) {
                throw new IOException("Release panorama mismatch");
            }
            // A panorama key that is missing or holds JSON null both mean no reference. Otherwise
            // the embedded object must equal the reference in the manifest's panorama descriptor.
            var definition = StrictJson.read(root.resolve(manifest.definitionPath()), limits.maximumJsonBytes());
            var embedded = definition.has("panorama") && !definition.get("panorama").isJsonNull()
                    ? StrictJson.decode(definition.getAsJsonObject("panorama"), MapPanoramaRef.class)
                    : null;
            if (!Objects.equals(
                    embedded, manifest.panorama() == null ? null : manifest.panorama().reference())) {
                throw new IOException("Map panorama reference mismatch");
            }
            if (manifest.panorama() != null) {
                var panorama = manifest.panorama();
                // Each face reported by PanoramaValidator, with the panorama root prefixed to its
                // path, must be in the inventory. Record equality compares path, size and hash
                // together.
                var media = PanoramaValidator.validate(
                        root.resolve(panorama.root()), panorama.reference().contentDigest());
                for (var face : media.faces()) {
                    var packageFace = new PackageFile(panorama.root() + face.path(), face.bytes(), face.sha256());
                    if (!manifest.files().contains(packageFace)) {
                        throw new IOException("Panorama face inventory mismatch");
                    }
                }
            }
            return manifest;
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid package inventory", malformed);
        }
    }
}
