/*
 * Holds a decoded graph with its encoded bytes and hash; the byte array is copied on entry and on
 * every read.
 */
package net.dornerex.veiled.navigation;

public record LoadedNavigationArtifact(NavigationGraph graph, byte[] encoded, String hash) {
  public LoadedNavigationArtifact {
    encoded = encoded.clone();
  }

  @Override
  public byte[] encoded() {
    return encoded.clone();
  }
}
