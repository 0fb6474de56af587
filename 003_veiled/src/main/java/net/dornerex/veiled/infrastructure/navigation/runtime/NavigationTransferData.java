/*
 * Splits a loaded navigation artifact into 16 KiB fragments for transfer and exposes its graph,
 * length and hash. retain returns a closeable from the ownership supplier. By default that
 * supplier retains the artifact itself, and withOwnership swaps in another supplier over the same
 * artifact.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

import java.util.function.Supplier;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;

public final class NavigationTransferData {
  public static final int FRAGMENT_BYTES = 16 * 1024;

  private final LoadedNavigationArtifact artifact;
  private final Supplier<? extends AutoCloseable> ownership;

  public NavigationTransferData(LoadedNavigationArtifact artifact) {
    this(artifact, artifact::retain);
  }

  private NavigationTransferData(
    LoadedNavigationArtifact artifact,
    Supplier<? extends AutoCloseable> ownership) {
    this.artifact = artifact;
    this.ownership = ownership;
  }

  public NavigationTransferData withOwnership(Supplier<? extends AutoCloseable> ownership) {
    return new NavigationTransferData(artifact, ownership);
  }

  public AutoCloseable retain() {
    return ownership.get();
  }

  public NavigationGraph graph() {
    return artifact.graph();
  }

  public int length() {
    return artifact.length();
  }

  public String hash() {
    return artifact.hash();
  }

  /**
   * Ceiling division: a 40000-byte artifact gives 3 fragments, the last one 7232 bytes long.
   */
  public int fragments() {
    return (length() + FRAGMENT_BYTES - 1) / FRAGMENT_BYTES;
  }

  public int fragmentLength(int index) {
    if (index < 0 || index >= fragments()) {
      throw new IllegalArgumentException("Invalid fragment index");
    }
    return Math.min(FRAGMENT_BYTES, length() - index * FRAGMENT_BYTES);
  }

  public byte[] fragment(int index) {
    // The index is range-checked through fragmentLength before the offset is used.
    return artifact.copy(index * FRAGMENT_BYTES, fragmentLength(index));
  }
}
