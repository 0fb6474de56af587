/*
 * Static helpers that check primary lobby paths for entries that are not directories or regular
 * files, move and write them atomically, and hash them. checkDirectories walks a path from its
 * topmost ancestor down, and mkdir, move, write and treeDigest call it before they touch the
 * filesystem. write stages content in a temporary or slot file and moves it over the target; if
 * that fails, it accepts the result when the target already holds exactly the same bytes.
 * treeDigest reduces a directory tree to one lowercase hex SHA-256 string, whose shape isDigest
 * checks.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

final class PrimaryLobbyFiles {
    private PrimaryLobbyFiles() {
    }

    /**
     * Uses notExists rather than exists, so a path whose state cannot be determined counts as
     * present, and a dangling link also counts because links are not followed.
     */
    static boolean exists(Path path) {
        return !Files.notExists(path, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Recurses to the root first, so ancestors are checked before the path itself; a component
     * that exists but is not a directory, including a symbolic link, throws IdentityException,
     * while missing components pass so paths yet to be created are allowed.
     */
    static void checkDirectories(Path path) throws IOException {
        var parent = path.getParent();
        if (parent != null) {
            checkDirectories(parent);
        }
        try {
            var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isDirectory()) {
                throw new PrimaryLobbyInstaller.IdentityException("Unsafe primary lobby directory " + path);
            }
        } catch (NoSuchFileException ignored) {
            // Missing path components are accepted.
        }
    }

    /**
     * Unlike checkDirectories, a missing file is not accepted, because readAttributes throws
     * NoSuchFileException for it.
     */
    static void checkFile(Path path) throws IOException {
        checkDirectories(path.getParent());
        var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            throw new PrimaryLobbyInstaller.IdentityException("Unsafe primary lobby file " + path);
        }
    }

    static void mkdir(Path path) throws IOException {
        checkDirectories(path);
        DurableFiles.createDirectories(path);
    }

    /**
     * Refuses an existing target, then passes the source's parent and, when it differs, the
     * target's parent to DurableFiles.forceDirectory, since the rename changes both directory
     * entries.
     */
    static void move(Path source, Path target) throws IOException {
        checkDirectories(source);
        checkDirectories(target.getParent());
        if (exists(target)) {
            throw new IOException("Primary lobby transaction target already exists " + target);
        }
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        DurableFiles.forceDirectory(source.getParent());
        if (!source.getParent().equals(target.getParent())) {
            DurableFiles.forceDirectory(target.getParent());
        }
    }

    static void write(Path target, String content) throws IOException {
        write(target, content, name -> {
        });
    }

    /**
     * checkpoint.reached is called after the staged copy is written and forced but before it
     * replaces the target; for a target named owner.json the name is metadata-owner.json-staged.
     */
    static void write(Path target, String content, PrimaryLobbyInstaller.Checkpoint checkpoint) throws IOException {
        checkDirectories(target.getParent());
        if (exists(target)) {
            checkFile(target);
        }
        // With a slot from MetadataWriteSlots the content is staged there through createFile,
        // which fails if that file already exists; otherwise a uniquely named .lobby-*.tmp file is
        // made in the target's own directory, so the ATOMIC_MOVE stays within one directory.
        Path slot = MetadataWriteSlots.slot(target);
        Path temporary = slot == null
                ? Files.createTempFile(target.getParent(), ".lobby-", ".tmp")
                : Files.createFile(slot);
        try {
            try {
                Files.writeString(temporary, content, StandardOpenOption.WRITE);
                DurableFiles.forceFile(temporary);
                checkpoint.reached("metadata-" + target.getFileName() + "-staged");
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                DurableFiles.forceDirectory(target.getParent());
            } catch (IOException failure) {
                try {
                    checkFile(target);
                    byte[] candidate = content.getBytes(StandardCharsets.UTF_8);
                    try (var input = Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)) {
                        // Reading one byte past the expected length makes a longer target compare
                        // unequal: for 10 bytes of content, a 12-byte file yields 11 bytes read,
                        // and the arrays differ.
                        if (!Arrays.equals(candidate, input.readNBytes(candidate.length + 1))) {
                            throw failure;
                        }
                    }
                    // The target already holds exactly the requested content despite the failure.
                    DurableFiles.forceFile(target);
                    DurableFiles.forceDirectory(target.getParent());
                } catch (IOException unresolved) {
                    // When the rethrown mismatch is the original failure itself, it is not added
                    // to itself, because addSuppressed rejects self-suppression.
                    if (failure != unresolved) {
                        failure.addSuppressed(unresolved);
                    }
                    throw failure;
                }
            }
        } finally {
            try {
                // After a successful move the temporary no longer exists, so this is a no-op;
                // cleanup errors are only logged so they do not replace the write's own outcome.
                if (slot == null) {
                    Files.deleteIfExists(temporary);
                }
            } catch (IOException cleanup) {
                Veiled.LOGGER.warn("Could not remove staged primary lobby metadata {}", temporary, cleanup);
            }
        }
    }

    static boolean isDigest(String value) {
        // Accepts exactly 64 lowercase hex characters, the length of a hex-encoded SHA-256; null
        // gives false.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String digest(byte[] bytes) {
        return HexFormat.of().formatHex(PackageHashes.sha256Digest().digest(bytes));
    }

    /**
     * Supplies a fresh IoCancellation for callers that have none of their own.
     */
    static String treeDigest(Path root) throws IOException {
        return treeDigest(root, new IoCancellation());
    }

    /**
     * Returns null for a missing root, so callers can treat an absent tree as a state distinct
     * from any digest.
     */
    static String treeDigest(Path root, IoCancellation cancellation) throws IOException {
        cancellation.check();
        checkDirectories(root);
        if (!exists(root)) {
            return null;
        }
        var entries = new ArrayList<Path>();
        try (var paths = Files.walk(root)) {
            for (var iterator = paths.iterator(); iterator.hasNext(); ) {
                cancellation.check();
                entries.add(iterator.next());
            }
        }
        cancellation.check();
        // Sorting makes the digest independent of the order in which Files.walk returns entries.
        entries.sort(Comparator.naturalOrder());
        var digest = PackageHashes.sha256Digest();
        byte[] buffer = new byte[64 * 1024];
        for (var path : entries) {
            cancellation.check();
            // Each entry is framed as a 4-byte big-endian name length followed by the UTF-8
            // relative path, so adjacent names cannot run together; the root itself contributes an
            // empty name of length 0.
            byte[] name = root.relativize(path).toString().getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(name.length).array());
            digest.update(name);
            // Directories add a 0 tag byte and no content; regular files add a 1 tag, an 8-byte
            // size and their bytes; any other entry, such as a symbolic link, throws.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                digest.update((byte) 0);
                continue;
            }
            var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile()) {
                throw new IOException("Unsafe primary lobby snapshot entry " + path);
            }
            digest.update((byte) 1);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(Files.size(path)).array());
            try (var stream = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                int size;
                while ((size = stream.read(buffer)) != -1) {
                    cancellation.check();
                    digest.update(buffer, 0, size);
                }
            }
        }
        cancellation.check();
        return HexFormat.of().formatHex(digest.digest());
    }

}
