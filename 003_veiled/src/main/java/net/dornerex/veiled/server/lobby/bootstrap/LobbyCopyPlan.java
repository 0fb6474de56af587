/*
 * Describes directories and files, each file with a length and SHA-256, that are to be copied into
 * or checked under a staging root. terrain builds a plan from the dimension subdirectories named
 * in PrimaryLobbyJournalStore.DIRECTORIES, matched against a bundle's release artifacts. copy
 * creates every directory, then streams each file into a new destination. requirePartial and
 * requireComplete walk a tree and reject undeclared or changed entries. Partial checks accept
 * missing entries and, when allowed, files that are a byte prefix of their source, so an
 * interrupted copy is recognised; complete checks also require every declared entry to be present.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.archive.StorageBudget;
import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;

record LobbyCopyPlan(
        UUID saveOwnerId,
        UUID operationId,
        LobbyReleaseIdentity identity,
        List<String> directories,
        List<LobbyCopyPlan.File> files
) {
    /**
     * The path must be canonical and the hash well formed; length may be zero but not negative.
     */
    record File(String path, long length, String sha256) {
        File {
            PackagePaths.requireCanonical(path);
            PackagePaths.requireHash(sha256);
            if (length < 0) {
                throw new IllegalArgumentException("Invalid lobby copy length");
            }
        }
    }

    /**
     * Tells verify whether a file shorter than declared may be compared to its source as a prefix;
     * returning false turns any short file into a mismatch.
     */
    @FunctionalInterface
    interface SourceCheck {
        boolean valid(File expected) throws IOException;
    }

    /**
     * Lets walk callbacks throw a checked IOException.
     */
    @FunctionalInterface
    private interface PathCheck {
        void check(Path path) throws IOException;
    }

    LobbyCopyPlan {
        Objects.requireNonNull(saveOwnerId, "Missing copy plan save owner");
        Objects.requireNonNull(operationId, "Missing copy plan operation");
        Objects.requireNonNull(identity, "Missing copy plan release identity");
        // Both lists are replaced by unmodifiable copies before validation.
        directories = List.copyOf(directories);
        files = List.copyOf(files);

        // Names are lowercased and compared across directories and files together, so "Region" and
        // "region", or a file and a directory with the same name, are rejected.
        HashSet<String> names = new HashSet<>();
        HashSet<String> directoryNames = new HashSet<>(directories);
        for (String path : directories) {
            PackagePaths.requireCanonical(path);
            // Every nested path needs its parent declared as a directory, so "region/r.0.0.mca"
            // requires "region"; top-level paths need no parent.
            if (!names.add(path.toLowerCase(Locale.ROOT))
                    || !hasParent(path, directoryNames)) {
                throw new IllegalArgumentException("Invalid lobby copy directory " + path);
            }
        }
        for (File file : files) {
            if (!names.add(file.path().toLowerCase(Locale.ROOT))
                    || !hasParent(file.path(), directoryNames)) {
                throw new IllegalArgumentException("Invalid lobby copy file " + file.path());
            }
        }
    }

    /**
     * For "a/b/c" the parent checked is "a/b"; a path with no slash always passes.
     */
    private static boolean hasParent(String path, Set<String> directories) {
        int slash = path.lastIndexOf('/');
        return slash < 0 || directories.contains(path.substring(0, slash));
    }

    /**
     * Builds a plan for a dimension of a verified bundle whose files must match the release
     * artifacts one to one; extra or mismatched files and leftover artifacts are rejected.
     */
    static LobbyCopyPlan terrain(
            UUID owner,
            UUID installation,
            VerifiedLobbyBundle bundle,
            Path dimension,
            IoCancellation cancellation
    ) throws IOException {
        // The dimension's path relative to the world root, plus a slash, so artifacts of other
        // dimensions do not match.
        String prefix = PackagePaths.relative(bundle.worldRoot(), dimension) + "/";
        HashMap<String, File> artifacts = new HashMap<>();
        for (LobbyRelease.Artifact artifact : bundle.release().artifacts()) {
            if (!artifact.path().startsWith(prefix)) {
                continue;
            }
            String relative = artifact.path().substring(prefix.length());
            // Only artifacts whose first segment is a listed directory are expected, e.g.
            // "region/r.0.0.mca" gives "region".
            if (PrimaryLobbyJournalStore.DIRECTORIES.contains(
                    relative.split("/", 2)[0]
            )) {
                artifacts.put(relative, new File(
                        relative,
                        artifact.length(),
                        artifact.sha256()
                ));
            }
        }

        ArrayList<String> directories = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        // Each listed directory is declared even when it is absent on disk, so copy creates it
        // empty.
        for (String name : PrimaryLobbyJournalStore.DIRECTORIES) {
            directories.add(name);
            Path directory = dimension.resolve(name);
            PrimaryLobbyFiles.checkDirectories(directory);
            if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            visit(directory, cancellation, path -> {
                if (path.equals(directory)) {
                    return;
                }
                String relative = PackagePaths.relative(dimension, path);
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    directories.add(relative);
                    return;
                }
                PrimaryLobbyFiles.checkFile(path);
                // remove lets each artifact match at most one file. Only the length is compared
                // here; the hash recorded comes from the release artifact.
                File expected = artifacts.remove(relative);
                if (expected == null || expected.length() != Files.size(path)) {
                    throw new CandidateContentRejected(
                            CandidateContentRejected.Reason.ARTIFACT_INVALID,
                            "Terrain differs from the sealed inventory: " + path,
                            null
                    );
                }
                files.add(expected);
            });
        }
        // Artifacts left unmatched are declared files with no counterpart on disk.
        if (!artifacts.isEmpty()) {
            throw new CandidateContentRejected(
                    CandidateContentRejected.Reason.ARTIFACT_MISSING,
                    "Terrain files are missing from the retained bundle: "
                            + artifacts.keySet(),
                    null
            );
        }
        return new LobbyCopyPlan(
                owner,
                installation,
                bundle.identity(),
                directories.stream().sorted().toList(),
                files.stream().sorted(Comparator.comparing(File::path)).toList()
        );
    }

    /**
     * Lengths are summed with addExact onto the headroom; for example, two 1 MiB files need
     * 67108864 + 2097152 = 69206016 bytes. An overflow is reported as an IOException.
     */
    void requireSpace(Path storage) throws IOException {
        // 64 MiB of headroom on top of the copied files
        long bytes = 67108864L;
        try {
            for (File file : files) {
                bytes = Math.addExact(bytes, file.length());
            }
        } catch (ArithmeticException overflow) {
            throw new IOException("Lobby copy storage budget overflow", overflow);
        }
        StorageBudget.require(Files.getFileStore(storage).getUsableSpace(), bytes);
    }

    /**
     * Directories are created before any file, since every nested file's parent is a declared
     * directory.
     */
    void copy(Path staging, Path source, IoCancellation cancellation) throws IOException {
        PrimaryLobbyFiles.mkdir(staging);
        for (String directory : directories) {
            cancellation.check();
            PrimaryLobbyFiles.mkdir(PackagePaths.resolve(staging, directory));
        }
        for (File file : files) {
            copyFile(
                    PackagePaths.resolve(source, file.path()),
                    PackagePaths.resolve(staging, file.path()),
                    cancellation
            );
        }
    }

    /**
     * A missing source becomes an ARTIFACT_MISSING rejection. CREATE_NEW makes an existing
     * destination fail instead of being overwritten.
     */
    static void copyFile(
            Path source,
            Path destination,
            IoCancellation cancellation
    ) throws IOException {
        cancellation.check();
        InputStream input;
        try {
            PrimaryLobbyFiles.checkFile(source);
            input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            throw new CandidateContentRejected(
                    CandidateContentRejected.Reason.ARTIFACT_MISSING,
                    "Declared lobby copy source is missing: " + source,
                    missing
            );
        }
        // input is listed as a resource so it is closed even if opening the output fails.
        try (
                input;
                OutputStream output = Files.newOutputStream(
                        destination,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE
                )
        ) {
            // The wrapper checks cancellation while the bytes are transferred.
            new CancellationInputStream(input, cancellation::check).transferTo(output);
        }
    }

    /**
     * Resolves each declared path under source and always allows the prefix comparison, which
     * suits a copy that stopped partway.
     */
    void requirePartial(
            Path staging,
            Path source,
            IoCancellation cancellation
    ) throws IOException {
        requirePartial(
                staging,
                path -> PackagePaths.resolve(source, path),
                cancellation,
                ignored -> true
        );
    }

    void requirePartial(
            Path staging,
            Function<String, Path> source,
            IoCancellation cancellation,
            SourceCheck sourceCheck
    ) throws IOException {
        verify(staging, source, cancellation, sourceCheck, false);
    }

    /**
     * With no source and no prefix allowance, every declared entry must exist with its exact
     * length and hash.
     */
    void requireComplete(Path staging, IoCancellation cancellation) throws IOException {
        verify(staging, ignored -> null, cancellation, ignored -> false, true);
    }

    private void verify(
            Path staging,
            Function<String, Path> source,
            IoCancellation cancellation,
            SourceCheck sourceCheck,
            boolean complete
    ) throws IOException {
        PrimaryLobbyFiles.checkDirectories(staging);
        // A missing root passes a partial check, where nothing was copied yet, but fails a
        // complete one.
        if (Files.notExists(staging, LinkOption.NOFOLLOW_LINKS)) {
            if (complete) {
                throw new PrimaryLobbyInstaller.IdentityException(
                        "Missing lobby copy " + staging
                );
            }
            return;
        }
        // Entries are removed from these sets as they are seen, so duplicates on disk fail and
        // leftovers show what is missing.
        HashSet<String> allowedDirectories = new HashSet<>(directories);
        HashMap<String, File> allowedFiles = new HashMap<>();
        for (File file : files) {
            allowedFiles.put(file.path(), file);
        }
        visit(staging, cancellation, path -> {
            if (path.equals(staging)) {
                return;
            }
            String name;
            try {
                // A path that cannot be expressed relative to staging is treated as undeclared.
                name = PackagePaths.relative(staging, path);
            } catch (IllegalArgumentException invalid) {
                throw new PrimaryLobbyInstaller.IdentityException(
                        "Undeclared lobby copy path " + path,
                        invalid
                );
            }
            // A declared directory is accepted once; any other entry must match a declared file.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                    && allowedDirectories.remove(name)) {
                return;
            }
            File file = allowedFiles.remove(name);
            if (file == null) {
                throw new PrimaryLobbyInstaller.IdentityException(
                        "Undeclared lobby copy path " + path
                );
            }
            PrimaryLobbyFiles.checkFile(path);
            long length = Files.size(path);
            // With equal length the SHA-256 must match. A shorter file needs sourceCheck and a
            // byte prefix match against its source, and a longer file is never accepted. For
            // example, if 1000 bytes are declared and 400 are on disk, the first 400 source bytes
            // are compared.
            boolean owned = length == file.length()
                    ? file.sha256().equals(digest(path, cancellation))
                    : length < file.length()
                    && sourceCheck.valid(file)
                    && isPrefix(path, source.apply(name), length, cancellation);
            if (!owned) {
                throw new PrimaryLobbyInstaller.IdentityException("Changed lobby copy path " + path);
            }
        });
        // Only complete checks require the allowed sets to be empty after the walk.
        if (complete && (!allowedDirectories.isEmpty() || !allowedFiles.isEmpty())) {
            throw new PrimaryLobbyInstaller.IdentityException("Incomplete lobby copy " + staging);
        }
    }

    /**
     * Checks cancellation before each entry. Files.walk reports I/O errors as
     * UncheckedIOException, and the cause is rethrown so callers see an IOException.
     */
    private static void visit(
            Path directory,
            IoCancellation cancellation,
            PathCheck check
    ) throws IOException {
        try (Stream<Path> walk = Files.walk(directory)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                cancellation.check();
                check.check(path);
            }
        } catch (UncheckedIOException failure) {
            throw failure.getCause();
        }
    }

    /**
     * SHA-256 of the file contents, read without following links and checking cancellation while
     * reading.
     */
    static String digest(Path path, IoCancellation cancellation) throws IOException {
        try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            return PackageHashes.inspect(input, cancellation::check).sha256();
        }
    }

    /**
     * Compares the first length bytes of both files in 64 KiB chunks. A short read from either
     * file fails the comparison, since a short source array cannot equal a full-size chunk. For
     * example, 150000 bytes are read as 65536, 65536 and 18928.
     */
    private static boolean isPrefix(
            Path partial,
            Path source,
            long length,
            IoCancellation cancellation
    ) throws IOException {
        PrimaryLobbyFiles.checkFile(source);
        try (
                var actual = Files.newInputStream(partial, LinkOption.NOFOLLOW_LINKS);
                var expected = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)
        ) {
            for (long remaining = length; remaining > 0;) {
                cancellation.check();
                // The cast cannot truncate, because the value is at most 65536.
                int size = (int) Math.min(remaining, 65536L);
                byte[] first = actual.readNBytes(size);
                byte[] second = expected.readNBytes(size);
                if (first.length != size || !Arrays.equals(first, second)) {
                    return false;
                }
                remaining -= size;
            }
        }
        return true;
    }
}
