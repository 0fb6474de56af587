/*
 * Caches validated navigation artifacts, keyed by a 64-character lowercase hex content hash, both
 * on disk as hash.bin files and in memory. The memory side is a least-recently-used map limited to
 * four entries, 64 MiB and 1,000,000 retained units. load tries memory first, then reads,
 * validates and caches the file. store validates, writes through a staging file, prunes the
 * directory and caches the result. Hits handed to callers pass through retain(), and the cache
 * closes its own entries when it evicts them or is closed.
 */
package net.dornerex.veiled.client.navigation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.infrastructure.navigation.storage.InvalidNavigationArtifactException;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationAdmission;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationArtifactCodec;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationBytes;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

/// Bounded disk and memory cache of validated navigation artifacts.
final class ClientNavigationCache implements AutoCloseable {
  /**
   * The limit is 64 × 1024 × 1024 = 67,108,864 bytes, checked both per artifact and against the
   * running total.
   */
  private static final long MAX_RETAINED_BYTES = 64L * 1024L * 1024L;
  private static final long MAX_RETAINED_UNITS = 1_000_000L;

  private final Path directory;
  private final NavigationAdmission admission;
  /**
   * Access order is true, so get moves an entry to the end and pollFirstEntry yields the least
   * recently used entry.
   */
  private final LinkedHashMap<String, LoadedNavigationArtifact> graphs = new LinkedHashMap<>(4, .75F, true);
  private long retainedBytes;
  private long retainedUnits;
  /**
   * Once set, load returns null and retain stores nothing.
   */
  private boolean closed;

  ClientNavigationCache(final Path directory) {
    this(directory, NavigationAdmission.CLIENT);
  }

  ClientNavigationCache(final Path directory, final NavigationAdmission admission) {
    this.directory = directory;
    this.admission = admission;
  }

  /**
   * The lock covers only the map lookup, so reading and decoding happen unlocked. A missing file
   * or a closed cache gives null.
   */
  LoadedNavigationArtifact load(final String hash) throws IOException {
    synchronized (this) {
      if (closed) return null;
      final LoadedNavigationArtifact cached = graphs.get(hash);
      if (cached != null) return cached.retain();
    }
    final Path path = path(hash);
    try {
      final LoadedNavigationArtifact graph =
          validate(hash, NavigationBytes.read(path, admission, this::evictOptional));
      retain(hash, graph);
      return graph;
    } catch (final NoSuchFileException missing) {
      return null;
    } catch (final InvalidNavigationArtifactException failure) {
      // Deleting an invalid or mismatched file makes the next load a clean miss rather than a
      // repeated failure.
      Files.deleteIfExists(path);
      return null;
    }
  }

  LoadedNavigationArtifact store(final String hash, final NavigationBytes encodedBytes) throws IOException {
    final var graph = validate(hash, encodedBytes);
    var delivered = false;
    try {
      Files.createDirectories(directory);
      final Path finalPath = path(hash);
      // The staging file is deleted in the finally block, so a failed write or replace leaves no
      // .tmp file behind.
      final Path staging = directory.resolve(hash + ".tmp");
      try {
        graph.write(staging);
        DurableFiles.replace(staging, finalPath);
      } finally {
        Files.deleteIfExists(staging);
      }
      // Keep only the four most recently written artifacts on disk.
      try (final Stream<Path> files = Files.list(directory)) {
        // Only names of exactly 64 hex characters plus .bin are counted, so .tmp and other files
        // are never touched; entries are sorted newest first, and everything from index 4 on is
        // deleted.
        final List<Path> entries =
            files
                .filter(file -> file.getFileName().toString().matches("[0-9a-f]{64}\\.bin"))
                .sorted(
                    Comparator.comparingLong((Path file) -> file.toFile().lastModified())
                        .reversed())
                .toList();
        for (var i = 4; i < entries.size(); i++) Files.deleteIfExists(entries.get(i));
      }
      retain(hash, graph);
      delivered = true;
      return graph;
    } finally {
      // If any step after decoding throws, the decoded artifact is closed; on success the caller
      // receives it.
      if (!delivered) graph.close();
    }
  }

  private LoadedNavigationArtifact validate(final String hash, final NavigationBytes encodedBytes)
      throws IOException {
    // The try-with-resources closes the bytes on every path, including a hash mismatch and a cache
    // hit.
    try (final NavigationBytes bytes = encodedBytes) {
      if (!bytes.hash().equals(hash)) {
        throw new InvalidNavigationArtifactException("Navigation content hash mismatch");
      }
      synchronized (this) {
        final LoadedNavigationArtifact cached = graphs.get(hash);
        // A hit that appears after the read is returned from memory instead of being decoded
        // again.
        if (cached != null) return cached.retain();
      }
      return NavigationArtifactCodec.decode(
          bytes,
          true,
          admission,
          NavigationArtifactCodec.DEFAULT_POLICY,
          this::evictOptional);
    }
  }

  /**
   * Skips a closed cache, an artifact that alone exceeds either limit, and a hash already present.
   * Otherwise it stores a retained reference, adds its size, then evicts from the
   * least-recently-used end until all three limits hold. For example, a fifth entry evicts and
   * closes the oldest one.
   */
  private synchronized void retain(final String hash, final LoadedNavigationArtifact graph) {
    final long units = graph.retainedUnits();
    if (closed
        || graph.length() > MAX_RETAINED_BYTES
        || units > MAX_RETAINED_UNITS
        || graphs.containsKey(hash)) return;
    graphs.put(hash, graph.retain());
    retainedBytes += graph.length();
    retainedUnits += units;
    while (graphs.size() > 4
        || retainedBytes > MAX_RETAINED_BYTES
        || retainedUnits > MAX_RETAINED_UNITS) {
      final LoadedNavigationArtifact oldest = graphs.pollFirstEntry().getValue();
      retainedBytes -= oldest.length();
      retainedUnits -= oldest.retainedUnits();
      oldest.close();
    }
  }

  /**
   * Removes only the entries that report exclusivelyOwned(), subtracting their sizes from the
   * totals and closing them; all others stay.
   */
  synchronized void evictOptional() {
    for (final var iterator = graphs.values().iterator(); iterator.hasNext(); ) {
      final LoadedNavigationArtifact retained = iterator.next();
      if (retained.exclusivelyOwned()) {
        retainedBytes -= retained.length();
        retainedUnits -= retained.retainedUnits();
        iterator.remove();
        retained.close();
      }
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
    graphs.values().forEach(LoadedNavigationArtifact::close);
    graphs.clear();
    retainedBytes = 0;
    retainedUnits = 0;
  }

  private Path path(final String hash) {
    // Throws before any I/O unless the hash is exactly 64 lowercase hex characters, so the
    // resolved path is always one .bin file directly inside the directory.
    if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid graph hash");
    return directory.resolve(hash + ".bin");
  }
}
