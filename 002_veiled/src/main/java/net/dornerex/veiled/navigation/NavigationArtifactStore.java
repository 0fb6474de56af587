/*
 * Keeps navigation artifacts on disk under root, one file per movement profile and revision, and
 * encodes and decodes them through NavigationArtifactCodec. Loads check the file size and the
 * decoded revision. Saves write to a temporary sibling and then replace the target through
 * DurableFiles. I/O failures surface as IllegalStateException.
 */
package net.dornerex.veiled.navigation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.dornerex.veiled.world.DurableFiles;

public final class NavigationArtifactStore {
  private final Path root;

  public NavigationArtifactStore(Path root) {
    this.root = root;
  }

  public boolean exists(String profile, long revision) {
    return Files.isRegularFile(path(profile, revision));
  }

  public NavigationGraph load(String profile, long revision) {
    return loadArtifact(profile, revision).graph();
  }

  public LoadedNavigationArtifact loadArtifact(String profile, long revision) {
    try {
      var path = path(profile, revision);

      // The size is checked before reading, so an oversized file is never read fully into memory.
      if (Files.size(path) > NavigationArtifactCodec.MAX_BYTES) {
        throw new IOException("Navigation artifact is too large");
      }

      var encoded = Files.readAllBytes(path);
      var graph = NavigationArtifactCodec.decode(encoded);

      if (graph.revision() != revision) {
        throw new IOException("Navigation revision mismatch");
      }

      // The hash covers the whole file, digest trailer included.
      return new LoadedNavigationArtifact(graph, encoded, NavigationArtifactCodec.hash(encoded));
    } catch (IOException failure) {
      throw new IllegalStateException("Could not load navigation " + profile + "@" + revision, failure);
    }
  }

  public long save(String profile, long revision, NavigationGraph graph) {
    if (graph.revision() != revision) {
      throw new IllegalArgumentException("Navigation revision mismatch");
    }

    var path = path(profile, revision);
    // The temporary file sits beside the target in the same directory; on failure it is deleted,
    // and any cleanup error is attached as suppressed.
    var temporary = path.resolveSibling(path.getFileName() + ".tmp");

    try {
      var encoded = NavigationArtifactCodec.encode(graph);
      DurableFiles.createDirectories(path.getParent());
      Files.write(temporary, encoded);
      DurableFiles.replace(temporary, path);
      // Returns the artifact size in bytes.
      return encoded.length;
    } catch (IOException failure) {
      try {
        Files.deleteIfExists(temporary);
      } catch (IOException cleanupFailure) {
        failure.addSuppressed(cleanupFailure);
      }

      throw new IllegalStateException("Could not publish navigation", failure);
    }
  }

  public void delete(String profile, long revision) {
    try {
      Files.deleteIfExists(path(profile, revision));
    } catch (IOException failure) {
      throw new IllegalStateException("Could not delete navigation", failure);
    }
  }

  private Path path(String profile, long revision) {
    // Profiles are Base64url-encoded without padding, so any string becomes one path segment;
    // revision 7 is stored as revisions/7.bin.
    var encodedProfile = Base64.getUrlEncoder()
      .withoutPadding()
      .encodeToString(profile.getBytes(StandardCharsets.UTF_8));
    return root.resolve(encodedProfile).resolve("revisions").resolve(revision + ".bin");
  }
}
