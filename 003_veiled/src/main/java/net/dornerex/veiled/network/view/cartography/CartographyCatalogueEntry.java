/*
 * Immutable catalogue row for one cartography package and the viewer's choices about it. The
 * compact constructor rejects malformed text and inconsistent release data, and capabilities
 * copies the row, changing only the selection flags.
 */
package net.dornerex.veiled.network.view.cartography;

import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;

public record CartographyCatalogueEntry(
    String id, String mapId, String displayName, CartographyDocumentKey document, boolean packageAvailable,
    boolean compatible, boolean selected, boolean maySelect, MapFamilyKey family, String versionLabel,
    long publicationSequence, boolean preferred) {
  public CartographyCatalogueEntry(
      String id, String mapId, String displayName, CartographyDocumentKey document, boolean packageAvailable,
      boolean compatible, boolean selected, boolean maySelect) {
    // An entry with no family gets an empty label, sequence 0 and preferred false, which the
    // checks accept only because family is null.
    this(id, mapId, displayName, document, packageAvailable, compatible, selected, maySelect, null, "", 0, false);
  }

  public CartographyCatalogueEntry {
    // Limits: id nonblank up to length 256, mapId up to 128 and possibly blank, displayName
    // nonblank up to 128, and versionLabel up to 128 with no ISO control characters. A family must
    // share mapId and needs a positive sequence and a nonblank label.
    if (id == null || id.isBlank() || id.length() > 256
        || mapId == null || mapId.length() > 128
        || displayName == null || displayName.isBlank() || displayName.length() > 128
        || versionLabel == null || versionLabel.length() > 128 || publicationSequence < 0
        || family != null && (!family.mapId().equals(mapId) || publicationSequence == 0
        || versionLabel.isBlank())
        || versionLabel.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Invalid cartography catalogue entry");
    }
  }

  public CartographyCatalogueEntry capabilities(boolean selected, boolean maySelect) {
    return new CartographyCatalogueEntry(
        id, mapId, displayName, document, packageAvailable, compatible, selected, maySelect, family,
        versionLabel, publicationSequence, preferred);
  }
}
