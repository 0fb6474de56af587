/*
 * Stores encoded acoustic topologies as one file per template id and revision under a root
 * directory. It also exposes a navigation store in the sibling "navigation" directory with the
 * same read-only setting. Read-only instances reject save, delete and quarantine with
 * IllegalStateException. Loading checks cancellation and an encoded size cap before decoding.
 * Saving writes to a ".tmp" sibling and then replaces the target, removing the staging file on
 * failure. Checked IO failures are rethrown as IllegalStateException, except from the cancellable
 * load.
 */
package net.dornerex.veiled.infrastructure.acoustic.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopologyCodec;
import net.dornerex.veiled.infrastructure.acoustic.geometry.InvalidAcousticArtifactException;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationArtifactStore;
import net.dornerex.veiled.infrastructure.world.storage.ArtifactPaths;
import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

public final class AcousticArtifactStore {
    private final Path root;
    private final boolean readOnly;

    public Path worldRoot() {
        // The parent of the normalized absolute root, which is the directory that also holds the
        // "navigation" sibling.
        return root.toAbsolutePath().normalize().getParent();
    }

    public AcousticArtifactStore(Path root) {
        this(root, false);
    }

    private AcousticArtifactStore(Path root, boolean readOnly) {
        this.root = root;
        this.readOnly = readOnly;
    }

    public static AcousticArtifactStore readOnly(Path root) {
        return new AcousticArtifactStore(root, true);
    }

    private void requireWritable() {
        if (readOnly) {
            throw new IllegalStateException("Installed acoustic sources are read-only");
        }
    }

    /**
     * The navigation store mirrors this store's read-only flag, so a read-only acoustic store
     * never hands out a writable navigation store.
     */
    public NavigationArtifactStore navigationArtifacts() {
        return readOnly
                ? NavigationArtifactStore.readOnly(root.resolveSibling("navigation"))
                : new NavigationArtifactStore(root.resolveSibling("navigation"));
    }

    public Path recoveryDirectory(String recoveryId) {
        return ArtifactPaths.recoveryDirectory(root, recoveryId);
    }

    public boolean exists(String templateId, long revision) {
        // A directory or a missing path at the revision location both report false.
        return Files.isRegularFile(path(templateId, revision));
    }

    public Set<Long> revisions(String templateId) {
        try {
            return ArtifactPaths.revisions(root, templateId);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not enumerate acoustics for " + templateId, failure);
        }
    }

    public boolean hasRevisions(String templateId) {
        return !revisions(templateId).isEmpty();
    }

    /**
     * Convenience load with a fresh cancellation. The IOException message includes
     * "templateId@revision" for context.
     */
    public AcousticTopology load(String templateId, long revision) {
        try {
            return load(templateId, revision, new IoCancellation());
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load acoustics "
                    + templateId + "@" + revision + ": " + failure.getMessage(), failure);
        }
    }

    public AcousticTopology load(String templateId, long revision, IoCancellation cancellation) throws IOException {
        // Cancellation is checked before any file-system access. Files.size throws if the artifact
        // is missing.
        cancellation.check();
        Path source = path(templateId, revision);
        // 512 MiB upper bound on the encoded artifact
        if (Files.size(source) > 536870912L) {
            throw new InvalidAcousticArtifactException("Acoustic artifact exceeds maximum encoded size");
        }
        // The stream checks cancellation as bytes are read, and the codec receives the same check.
        // The stream is closed even if decoding throws.
        try (CancellationInputStream input = new CancellationInputStream(
                Files.newInputStream(source),
                cancellation::check
        )) {
            return AcousticTopologyCodec.read(input, cancellation::check);
        }
    }

    public void save(String templateId, long revision, AcousticTopology topology) {
        requireWritable();
        Path target = path(templateId, revision);
        // For target name N, staging is N.tmp in the same directory, so the final replace never
        // crosses directories.
        Path staging = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            DurableFiles.createDirectories(target.getParent());
            try (OutputStream output = Files.newOutputStream(staging)) {
                AcousticTopologyCodec.write(output, topology);
            }
            // Runs only after the output stream is closed, so the target is replaced with a fully
            // written file.
            DurableFiles.replace(staging, target);
        } catch (IOException failure) {
            try {
                // Removes a partial staging file. A failure here is attached as suppressed so the
                // original IO error stays primary.
                Files.deleteIfExists(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw new IllegalStateException(
                    "Could not publish acoustics " + templateId + "@" + revision,
                    failure
            );
        }
    }

    public void delete(String templateId, long revision) {
        requireWritable();
        try {
            // A revision that is already missing is not an error.
            Files.deleteIfExists(path(templateId, revision));
        } catch (IOException failure) {
            throw new IllegalStateException("Could not delete acoustic artifact", failure);
        }
    }

    public void quarantine(String templateId, long revision, Path destination) {
        requireWritable();
        moveToRecovery(path(templateId, revision), destination);
    }

    private static void moveToRecovery(Path source, Path destination) {
        try {
            DurableFiles.quarantine(source, destination);
        } catch (IOException failure) {
            throw new IllegalStateException(
                    "Could not quarantine acoustic artifact " + source,
                    failure
            );
        }
    }

    public Path path(String templateId, long revision) {
        return ArtifactPaths.revision(root, templateId, revision);
    }
}
