/*
 * Checks the file operations beneath map saving, each test against its own temporary root:
 * publishing a world template and validating it, cancelling copy and validation, counting acoustic
 * artifact revisions and resolving recovery directories, replacing and quarantining single files,
 * and deleting or quarantining whole trees. The helper `dimension()` builds a one-file source
 * dimension whose three bytes are compared after copying. The helper `names()` lists a directory,
 * so tests can assert that no staging or temporary entries are left next to the result.
 */
package net.dornerex.veiled.infrastructure.world.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file operations under map saving: template publication, artifact layout, replace, quarantine, tree ops. */
class DurableStorageTest {
    /**
     * JUnit supplies a fresh directory for each test method, so paths such as runtime and
     * templates never carry over between tests.
     */
    @TempDir Path root;

    /**
     * Files.write truncates by default, so calling this twice in one test rewrites the same region
     * file instead of failing.
     */
    private Path dimension() throws IOException {
        Path dimension = root.resolve("runtime");
        Files.createDirectories(dimension.resolve("region"));
        Files.write(dimension.resolve("region/r.0.0.mca"), new byte[] {1, 2, 3});
        return dimension;
    }

    /**
     * Sorting makes the comparison with List.of independent of the directory's listing order;
     * try-with-resources closes the directory stream.
     */
    private static List<String> names(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void templatePublicationCopiesTheDimensionIntoPlace() throws IOException {
        WorldTemplateStore templates = new WorldTemplateStore(root.resolve("templates"));
        templates.publish("castle", 1, dimension(), "minecraft:overworld");
        Path revision = templates.revisionPath("castle", 1);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(revision.resolve("dimension/region/r.0.0.mca")));
        assertTrue(templates.validate("castle", 1, true).valid());
        // Only the revision directory "1" may remain under the template, so publishing must not
        // leave a staging directory beside it.
        assertEquals(List.of("1"), names(revision.getParent()));
    }

    @Test
    void templateManifestWrittenWithBackslashSeparatorsValidates() throws IOException {
        WorldTemplateStore templates = new WorldTemplateStore(root.resolve("templates"));
        templates.publish("castle", 1, dimension(), "minecraft:overworld");
        // A template packaged on Windows names its files with backslashes.
        Path manifest = templates.revisionPath("castle", 1).resolve("manifest.json");
        // The Java literal holds two backslashes, which in JSON text is one escaped backslash, so
        // the rewritten manifest names its paths with backslash separators.
        Files.writeString(manifest, Files.readString(manifest).replace("dimension/region/", "dimension\\\\region\\\\"));
        assertTrue(templates.validate("castle", 1, true).valid());
    }

    @Test
    void cancellationStopsCopyAndValidationAndLeavesNoStaging() throws IOException {
        WorldTemplateStore templates = new WorldTemplateStore(root.resolve("templates"));
        Path dimension = dimension();
        // The supplier returns true, so cancellation is requested from the start. The next
        // assertion lists the revision's parent, which throws if that parent is missing, so it
        // must exist and be empty.
        assertThrows(CancellationException.class, () -> templates.publish("castle", 1, dimension, "minecraft:overworld", () -> true));
        assertEquals(List.of(), names(templates.revisionPath("castle", 1).getParent()));
        // A publish after the cancelled one must still succeed on the same revision.
        templates.publish("castle", 1, dimension, "minecraft:overworld");
        IoCancellation cancelled = new IoCancellation();
        // The token is cancelled before any use, so each call below must throw at its first check
        // rather than return a result.
        cancelled.request();
        // Any other failure becomes an invalid result; a cancellation must reach the caller.
        assertThrows(CancellationException.class, () -> templates.validate("castle", 1, true, cancelled));
        assertThrows(CancellationException.class, () -> DurableFiles.forceTree(dimension, cancelled));
        assertThrows(CancellationException.class,
                () -> new CancellationInputStream(new ByteArrayInputStream(new byte[1]), cancelled::check).read());
    }

    @Test
    void artifactRevisionsCountOnlyWrittenFilesAndRecoveryIdsStayInside() throws IOException {
        AcousticArtifactStore acoustics = new AcousticArtifactStore(root.resolve("acoustics"));
        Path seven = acoustics.path("castle", 7);
        Files.createDirectories(seven.resolveSibling("3.bin"));
        // 3.bin is a directory, 7.bin.tmp and notes.txt lack the plain numeric .bin form, and the
        // 20-digit name exceeds Long.MAX_VALUE (19 digits). Only 7 and 12 should be counted,
        // without an overflow error.
        for (String name : List.of("7.bin", "12.bin", "7.bin.tmp", "notes.txt", "99999999999999999999.bin")) {
            Files.writeString(seven.resolveSibling(name), "x");
        }
        assertEquals(Set.of(7L, 12L), acoustics.revisions("castle"));
        assertFalse(acoustics.hasRevisions("keep"));
        String id = UUID.randomUUID().toString();
        assertEquals(root.resolve("acoustics/recovery/abandoned").resolve(id), acoustics.recoveryDirectory(id));
        // Covers a path that climbs out of the store, an uppercase non-UUID and an empty id; the
        // id is passed as the assertion message so a failure names the case.
        for (String bad : List.of("../templates", "ABC", "")) {
            assertThrows(IllegalArgumentException.class, () -> acoustics.recoveryDirectory(bad), bad);
        }
    }

    @Test
    void replaceIsAllOrNothingAndQuarantineNeverOverwrites() throws IOException {
        Path target = root.resolve("maps/castle/map.json");
        DurableFiles.writeUtf8(target, "old");
        // After overwriting, only map.json may remain, so the write must not leave its temporary
        // sibling behind.
        DurableFiles.writeUtf8(target, "new");
        assertEquals(List.of("map.json"), names(target.getParent()));
        // A missing source fails with NoSuchFileException and leaves the target's previous content
        // intact.
        assertThrows(NoSuchFileException.class, () -> DurableFiles.replace(root.resolve("missing.tmp"), target));
        assertEquals("new", Files.readString(target));
        Path recovered = root.resolve("recovery/abandoned/a1/map.json");
        DurableFiles.quarantine(target, recovered);
        // A repeated quarantine to the same destination does not fail.
        DurableFiles.quarantine(target, recovered);
        assertEquals("new", Files.readString(recovered));
        DurableFiles.writeUtf8(target, "newer");
        // Once the target holds different content, quarantine refuses to overwrite the existing
        // copy; both files keep their content.
        assertThrows(IOException.class, () -> DurableFiles.quarantine(target, recovered));
        assertEquals("newer", Files.readString(target));
        assertEquals("new", Files.readString(recovered));
    }

    @Test
    void treeDeleteAndQuarantineLeaveLinkedFilesAlone() throws IOException {
        // Deleting a path that does not exist is not an error.
        FileTreeOps.deleteTree(root.resolve("absent"));
        Path outside = Files.createDirectories(root.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "x");
        Path tree = Files.createDirectories(root.resolve("runtime/level"));
        Files.writeString(tree.resolve("level.dat"), "x");
        Files.createSymbolicLink(tree.resolve("link"), outside);
        // The tree holds a symbolic link to outside, so the delete must remove the link itself
        // without descending into what it points to.
        FileTreeOps.deleteTree(tree);
        assertFalse(Files.exists(tree));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
        // The moved tree gets a new name starting with its old name plus "-" under the trash
        // directory, and the returned path points at it.
        Path moved = FileTreeOps.quarantine(outside, root.resolve("trash"));
        assertFalse(Files.exists(outside));
        assertTrue(moved.getFileName().toString().startsWith("outside-"));
        assertEquals(root.resolve("trash"), moved.getParent());
        assertTrue(Files.exists(moved.resolve("keep.txt")));
    }
}
