/*
 * Stores compiled acoustic topologies as one binary file per template id and revision under a root
 * directory, reading and writing them through AcousticTopologyCodec. Every public method maps its
 * arguments through the same path helper, root/<encoded id>/revisions/<revision>.bin, so load,
 * save, exists and delete agree on the location. I/O failures surface as IllegalStateException
 * instead of checked exceptions.
 */
package net.dornerex.veiled.acoustic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.dornerex.veiled.navigation.NavigationArtifactStore;
import net.dornerex.veiled.world.DurableFiles;

public final class AcousticArtifactStore {
    private final Path root;

    public AcousticArtifactStore(Path root) {
        this.root = root;
    }

    /**
     * Navigation artifacts live in a sibling directory named navigation next to this root, not
     * inside it.
     */
    public NavigationArtifactStore navigationArtifacts() {
        return new NavigationArtifactStore(root.resolveSibling("navigation"));
    }

    public boolean exists(String templateId, long revision) {
        return Files.isRegularFile(path(templateId, revision));
    }

    public AcousticTopology load(String templateId, long revision) {
        try {
            // Files over 512 MiB are refused before decoding; a missing file also fails here,
            // since Files.size throws for it.
            if (Files.size(path(templateId, revision)) > 512L * 1024L * 1024L) {
                throw new java.io.IOException("Acoustic artifact exceeds maximum encoded size");
            }
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("Cannot read acoustic artifact", failure);
        }
        try (InputStream input = Files.newInputStream(path(templateId, revision))) {
            return AcousticTopologyCodec.read(input);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load acoustics "
                    + templateId + "@" + revision + ": " + failure.getMessage(), failure);
        }
    }

    public void save(String templateId, long revision, AcousticTopology topology) {
        Path target = path(templateId, revision);
        // The codec writes into a .tmp file beside the target, and only the finished file is
        // handed to DurableFiles.replace.
        Path staging = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            DurableFiles.createDirectories(target.getParent());
            try (OutputStream output = Files.newOutputStream(staging)) {
                AcousticTopologyCodec.write(output, topology);
            }
            DurableFiles.replace(staging, target);
        } catch (IOException failure) {
            try {
                // On failure the staging file is removed; a cleanup error is attached to the
                // original failure as a suppressed exception.
                Files.deleteIfExists(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw new IllegalStateException("Could not publish acoustics "
                    + templateId + "@" + revision, failure);
        }
    }

    public void delete(String templateId, long revision) {
        try {
            Files.deleteIfExists(path(templateId, revision));
        } catch (IOException failure) {
            throw new IllegalStateException("Could not delete acoustic artifact", failure);
        }
    }

    private Path path(String templateId, long revision) {
        // URL-safe Base64 without padding turns any template id, including one with slashes or
        // dots, into a single path segment of letters, digits, '-' and '_'.
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(templateId.getBytes(StandardCharsets.UTF_8));
        return root.resolve(encoded)
                .resolve("revisions")
                .resolve(revision + ".bin");
    }
}
