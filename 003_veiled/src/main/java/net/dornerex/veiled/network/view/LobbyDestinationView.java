/*
 * Lobby destination id and label key, each checked by the spatial validators on construction.
 */
package net.dornerex.veiled.network.view;

import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialMetadata;

public record LobbyDestinationView(String id, String labelKey) {
  public LobbyDestinationView {
    SpatialMetadata.requireId(id);
    NamedLocation.requireLabelKey(labelKey);
  }
}
