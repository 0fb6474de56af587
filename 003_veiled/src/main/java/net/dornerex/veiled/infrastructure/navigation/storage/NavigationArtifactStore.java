/*
 * Keeps navigation artifacts as one file per template and revision under a root directory, with
 * paths resolved through ArtifactPaths. Loading reads the file into NavigationBytes under the
 * server admission, decodes it through NavigationArtifactCodec and confirms the decoded revision
 * matches the one requested. Saving encodes the graph, writes it to a .tmp sibling and replaces
 * the target through DurableFiles; deletion and quarantine act on the same path. A store made by
 * readOnly rejects every mutating call with IllegalStateException.
 */
package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.world.storage.ArtifactPaths;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

public final class NavigationArtifactStore {
    private final Path root;
    private final boolean readOnly;

    public NavigationArtifactStore(Path root) {
        this(root, false);
    }

    private NavigationArtifactStore(Path root, boolean readOnly) {
        this.root = root;
        this.readOnly = readOnly;
    }

    public static NavigationArtifactStore readOnly(Path root) {
        return new NavigationArtifactStore(root, true);
    }

    /**
     * Called first by save, delete and quarantine, so a read-only store fails before anything
     * touches the disk.
     */
    private void requireWritable() {
        if (readOnly) {
            throw new IllegalStateException("Installed navigation sources are read-only");
        }
    }

    public Path recoveryDirectory(String recoveryId) {
        return ArtifactPaths.recoveryDirectory(root, recoveryId);
    }

    public boolean exists(String template, long revision) {
        return Files.isRegularFile(path(template, revision));
    }

    /**
     * Turns an enumeration IOException into IllegalStateException, and hasRevisions inherits that
     * behavior.
     */
    public Set<Long> revisions(String template) {
        try {
            return ArtifactPaths.revisions(root, template);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not enumerate navigation for " + template, failure);
        }
    }

    public boolean hasRevisions(String template) {
        return !revisions(template).isEmpty();
    }

    /**
     * Any failure to open the file or read its header, including a missing file, yields false
     * rather than an exception.
     */
    public boolean hasCurrentFormat(String template, long revision) {
        try (InputStream input = Files.newInputStream(path(template, revision))) {
            return NavigationArtifactCodec.hasCurrentHeader(input);
        } catch (IOException unreadable) {
            return false;
        }
    }

    public LoadedNavigationArtifact loadArtifact(String template, long revision)
            throws IOException {
        return loadArtifact(template, revision, () -> {
        });
    }

    public LoadedNavigationArtifact loadArtifact(
            String template,
            long revision,
            IoCancellation cancellation
    ) throws IOException {
        return loadArtifact(template, revision, cancellation::check);
    }

    /**
     * Both public overloads end here. The checkpoint goes to both the file read and the decode, so
     * cancellation is checked during either phase.
     */
    private LoadedNavigationArtifact loadArtifact(
            String template,
            long revision,
            Runnable checkpoint
    ) throws IOException {
        NavigationAdmission admission = NavigationAdmission.SERVER;
        try (NavigationBytes encoded = NavigationBytes.read(
                path(template, revision),
                admission,
                null,
                checkpoint
        )) {
            LoadedNavigationArtifact artifact = NavigationArtifactCodec.decode(
                    encoded,
                    false,
                    admission,
                    NavigationArtifactCodec.DEFAULT_POLICY,
                    null,
                    checkpoint
            );
            // Guards against a file whose stored revision differs from the revision in its path;
            // the artifact is closed before throwing so its admission reservation is released.
            if (artifact.graph().revision() != revision) {
                artifact.close();
                throw new InvalidNavigationArtifactException("Navigation revision mismatch");
            }
            return artifact;
        }
    }

    /**
     * Returns the number of encoded bytes written, checksum included. Encoding happens before any
     * file is touched, so a graph that exceeds the codec limits leaves the directory unchanged.
     */
    public long save(String template, long revision, NavigationGraph graph) {
        requireWritable();
        if (graph.revision() != revision) {
            throw new IllegalArgumentException("Navigation revision mismatch");
        }
        Path target = path(template, revision);
        // The staging file sits in the same directory as the target, so DurableFiles.replace moves
        // it within one directory.
        Path staging = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            byte[] bytes = NavigationArtifactCodec.encode(graph);
            DurableFiles.createDirectories(target.getParent());
            Files.write(staging, bytes);
            DurableFiles.replace(staging, target);
            return bytes.length;
        } catch (IOException failure) {
            // Removes a leftover staging file; a cleanup failure is attached as suppressed so the
            // original cause is what callers see.
            try {
                Files.deleteIfExists(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw new IllegalStateException("Could not publish navigation", failure);
        }
    }

    public void delete(String template, long revision) {
        requireWritable();
        try {
            // A missing file is not an error here.
            Files.deleteIfExists(path(template, revision));
        } catch (IOException failure) {
            throw new IllegalStateException("Could not delete navigation", failure);
        }
    }

    public void quarantine(String template, long revision, Path destination) {
        requireWritable();
        Path source = path(template, revision);
        try {
            // IO failures while moving the file to destination become IllegalStateException, as in
            // the other mutating methods.
            DurableFiles.quarantine(source, destination);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not quarantine navigation artifact", failure);
        }
    }

    public Path path(String template, long revision) {
        return ArtifactPaths.revision(root, template, revision);
    }
}
