package net.dornerex.veiled.infrastructure.world.storage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations whose result survives a crash: contents are forced before a rename, and the
 * directory holding a new or renamed entry is forced after it.
 */
public final class DurableFiles {
    private DurableFiles() {
    }

    /** Creates the directory and any missing parents, forcing the parent of each new one. */
    public static void createDirectories(Path directory) throws IOException {
        List<Path> missing = new ArrayList<>();
        for (Path current = directory.toAbsolutePath(); current != null && !Files.exists(current);
                current = current.getParent()) {
            missing.add(current);
        }
        Files.createDirectories(directory);
        for (Path created : missing) {
            forceDirectory(created.getParent());
        }
    }

    public static void forceDirectory(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    public static void forceFile(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /** Renames a file and forces both directories, the source's first. */
    public static void forceFileMove(Path source, Path target) throws IOException {
        forceFile(source);
        move(source, target);
        forceDirectory(source.toAbsolutePath().getParent());
        forceDirectory(target.toAbsolutePath().getParent());
    }

    public static void forceTree(Path root) throws IOException {
        forceTree(root, new IoCancellation());
    }

    /** Forces every file, then every directory bottom-up, checking cancellation per entry. */
    public static void forceTree(Path root, IoCancellation cancellation) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                cancellation.check();
                if (attributes.isRegularFile()) {
                    forceFile(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) {
                    throw failure;
                }
                cancellation.check();
                forceDirectory(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves a file into a recovery location. Repeating a finished move only forces the parents
     * again, and an existing destination is never overwritten.
     */
    public static void quarantine(Path source, Path destination) throws IOException {
        if (!Files.exists(source)) {
            if (Files.exists(destination)) {
                forceDirectory(destination.toAbsolutePath().getParent());
                forceDirectory(source.toAbsolutePath().getParent());
            }
            return;
        }
        if (Files.exists(destination)) {
            throw new IOException("Recovery destination already exists: " + destination);
        }
        createDirectories(destination.toAbsolutePath().getParent());
        move(source, destination);
        forceDirectory(destination.toAbsolutePath().getParent());
        forceDirectory(source.toAbsolutePath().getParent());
    }

    /**
     * Forces the staged file, then puts it in place of the target in one atomic rename; a file
     * store without atomic replacement fails.
     */
    public static void replace(Path staged, Path target) throws IOException {
        forceFile(staged);
        Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        forceDirectory(target.toAbsolutePath().getParent());
    }

    /** Writes through a sibling temporary file, so the target holds the old or the new text. */
    public static void writeUtf8(Path target, String text) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        createDirectories(parent);
        Path temporary = Files.createTempFile(parent, target.getFileName() + ".", ".tmp");
        try {
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            replace(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target);
        }
    }
}
