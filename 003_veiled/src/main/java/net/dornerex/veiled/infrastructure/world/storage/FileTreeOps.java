/*
 * Whole-tree operations built on NIO file walks. copyTree creates each directory before its files,
 * and deleteTree removes children before their directory. quarantine renames a tree into a trash
 * folder and forces both parent directories through DurableFiles so the move persists. The methods
 * share no state, and each call stands alone.
 */
package net.dornerex.veiled.infrastructure.world.storage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Whole-tree copy, delete and move-aside. Symbolic links are never followed. */
public final class FileTreeOps {
    private FileTreeOps() {
    }

    /**
     * Copies the tree under source into target, creating target and its parents. cancelled is
     * polled before each entry and stops the copy with a CancellationException.
     */
    public static void copyTree(Path source, Path target, BooleanSupplier cancelled) throws IOException {
        // Creating target up front means even an empty source yields target; the root's
        // preVisitDirectory then finds it already present.
        Files.createDirectories(target);
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                requireNotCancelled(cancelled);
                // Relativizing and resolving by string lets source and target sit on different
                // file systems, where resolving a foreign Path would throw.
                Files.createDirectories(target.resolve(source.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                requireNotCancelled(cancelled);
                // NOFOLLOW_LINKS copies a symbolic link as a link. There is no REPLACE_EXISTING,
                // so an existing target file makes the copy throw.
                Files.copy(file, target.resolve(source.relativize(file).toString()), LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes the tree bottom-up; a missing root is not an error. */
    public static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException failure) throws IOException {
                // An entry that vanishes between listing and visit counts as already deleted.
                if (failure instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw failure;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                // A failure while listing the directory is rethrown, rather than trying to delete
                // a directory that may still hold entries.
                if (failure != null) {
                    throw failure;
                }
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves the tree under trashRoot with a unique name, freeing its path at once, and returns
     * where it went.
     */
    public static Path quarantine(Path tree, Path trashRoot) throws IOException {
        DurableFiles.createDirectories(trashRoot);
        // The random UUID suffix keeps repeated quarantines of trees with the same name from
        // colliding in trashRoot.
        Path target = trashRoot.resolve(tree.getFileName() + "-" + UUID.randomUUID());
        try {
            Files.move(tree, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(tree, target);
        }
        // Forcing both parents makes both the new trash entry and the removal from the old
        // location durable.
        DurableFiles.forceDirectory(trashRoot);
        DurableFiles.forceDirectory(tree.toAbsolutePath().getParent());
        return target;
    }

    private static void requireNotCancelled(BooleanSupplier cancelled) {
        // CancellationException is unchecked, so it leaves walkFileTree unwrapped. Entries already
        // copied stay in target.
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Tree copy cancelled");
        }
    }
}
