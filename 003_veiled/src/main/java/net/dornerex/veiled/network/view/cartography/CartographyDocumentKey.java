/*
 * Identity of one cartography document: sourceId, mapId and releaseIdentity must each be nonblank
 * with length at most 256, and sha256 must pass PackagePaths.requireHash.
 */
package net.dornerex.veiled.network.view.cartography;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

public record CartographyDocumentKey(
    String sourceId, String mapId, String releaseIdentity, String sha256) {
  public CartographyDocumentKey {
    for (String text : new String[]{sourceId, mapId, releaseIdentity}) {
      if (text == null || text.isBlank() || text.length() > 256) {
        throw new IllegalArgumentException("Invalid cartography identity");
      }
    }
    PackagePaths.requireHash(sha256);
  }
}
