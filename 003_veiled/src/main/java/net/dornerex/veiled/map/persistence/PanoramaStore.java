/*
 * Stores panorama assets, a manifest.json plus one PNG per face, in directories under a root, each
 * directory named by the digest of its manifest. commit copies a source tree into a temporary
 * staging directory inside the root and enforces an exact set of allowed files and byte caps. It
 * then hashes the staged manifest, validates the staged copy and renames it to root/digest, or
 * returns the existing entry if that digest is already stored. require re-validates an entry that
 * is already stored. Both return a VerifiedPanorama holding the path, digest and parsed manifest.
 */
package net.dornerex.veiled.map.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaValidator;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;

public final class PanoramaStore {
    private final Path root;

    public PanoramaStore(Path root) {
        // Made absolute and normalized once, so every resolve below produces a path under the same
        // fixed root.
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * The digest is checked by requireHash before it is resolved, so a malformed value never
     * becomes a path under the root.
     */
    public Path assetPath(String contentDigest) {
        return root.resolve(PackagePaths.requireHash(contentDigest));
    }

    public VerifiedPanorama require(String contentDigest) throws IOException {
        PackagePaths.requireHash(contentDigest);
        Path path = root.resolve(contentDigest);
        return new VerifiedPanorama(path, contentDigest, PanoramaValidator.validate(path, contentDigest));
    }

    public VerifiedPanorama commit(Path sourceRoot) throws IOException {
        DurableFiles.createDirectories(root);
        // Staging is created inside the root so the ATOMIC_MOVE below is a rename within one
        // filesystem; an atomic move to another filesystem would fail.
        Path staging = Files.createTempDirectory(root, ".panorama-");
        try {
            // Every accepted file must remove its own entry from this set, so an extra file or one
            // seen twice fails at once, and any entry left at the end means a file is missing.
            Set<String> allowed = new HashSet<>();
            allowed.add("manifest.json");
            for (String face : PanoramaManifest.FACE_ORDER) {
                allowed.add("faces/" + face.toLowerCase(Locale.ROOT) + ".png");
            }
            long total = 0;
            try (Stream<Path> paths = Files.walk(sourceRoot)) {
                for (Path source : (Iterable<Path>) paths::iterator) {
                    if (Files.isSymbolicLink(source)) throw new IOException("Symlink in panorama input");
                    // && binds tighter than ||, so the root is always skipped but the faces path
                    // is skipped only when it is a directory; a regular file named faces falls
                    // through and is rejected as unexpected.
                    if (source.equals(sourceRoot) || source.equals(sourceRoot.resolve("faces")) && Files.isDirectory(source)) continue;
                    String relative = PackagePaths.relative(sourceRoot, source);
                    if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || !allowed.remove(relative)) {
                        throw new IOException("Unexpected panorama input");
                    }
                    // The cap is 64 KiB for the manifest and 8 MiB for each face image.
                    long limit = relative.equals("manifest.json") ? 64L * 1024 : 8L * 1024 * 1024;
                    // The size check rejects oversized files early, but the copy loop counts bytes
                    // again, because the size seen here does not bound what is actually read.
                    if (Files.size(source) > limit) throw new IOException("Panorama input byte limit");
                    Path target = staging.resolve(relative);
                    Files.createDirectories(target.getParent());
                    // CREATE_NEW makes the open fail if the target already exists in staging.
                    try (InputStream input = Files.newInputStream(source); OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        long copied = 0;
                        while ((read = input.read(buffer)) != -1) {
                            copied += read;
                            total += read;
                            // Besides the per-file cap, the bytes of all files together may not
                            // pass 48 MiB.
                            if (copied > limit || total > 48L * 1024 * 1024) {
                                throw new IOException("Panorama input byte limit");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
            if (!allowed.isEmpty()) throw new IOException("Missing panorama input");
            // The digest is taken from the staged copy, not the source, so it matches the bytes
            // that will be stored.
            String digest = PackageHashes.sha256(staging.resolve("manifest.json"));
            PanoramaManifest manifest = PanoramaValidator.validate(staging, digest);
            Path target = root.resolve(digest);
            // An existing entry with the same digest is re-validated and returned, and this
            // staging copy is discarded in the finally block.
            if (Files.exists(target)) return require(digest);
            // The staged tree is flushed before the rename and the root directory after it.
            DurableFiles.forceTree(staging);
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            DurableFiles.forceDirectory(root);
            return new VerifiedPanorama(target, digest, manifest);
        } finally {
            // Runs on every exit, removing staging after a failure or when an existing entry was
            // returned.
            FileTreeOps.deleteTree(staging);
        }
    }

    /**
     * The constructor is private, so instances come only from require or commit, after validation.
     */
    public static final class VerifiedPanorama {
        private final Path root;
        private final String digest;
        private final PanoramaManifest manifest;

        private VerifiedPanorama(Path root, String digest, PanoramaManifest manifest) {
            this.root = root;
            this.digest = digest;
            this.manifest = manifest;
        }

        public Path root() {
            return root;
        }

        public String contentDigest() {
            return digest;
        }

        public PanoramaManifest manifest() {
            return manifest;
        }
    }
}
