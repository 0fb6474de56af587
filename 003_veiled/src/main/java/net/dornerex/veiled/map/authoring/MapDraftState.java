/*
 * Captures every editable part of a MapDraft except its id and world template id as a value:
 * MapDraft.snapshot produces one and MapDraft.restore applies one. The shorter constructors fill
 * the later fields with defaults, and the compact constructor takes its own copies of the lists.
 */
package net.dornerex.veiled.map.authoring;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.SpatialMetadata;

public record MapDraftState(String displayName, PlayArea playArea, VerticalPlayBounds verticalBounds,
    PositionRegion daySpawn, List<PlayerSlot> playerSlots, List<PositionRegion> executionPositions,
    GameConfig gameDefaults, PositionRegion meetingArea, CartographyDefinition cartography,
    MapKind kind, SpatialMetadata spatial, MapPanoramaRef panorama) {

  /**
   * Leaves the panorama null.
   */
  public MapDraftState(String displayName, PlayArea playArea, VerticalPlayBounds verticalBounds,
      PositionRegion daySpawn, List<PlayerSlot> playerSlots, List<PositionRegion> executionPositions,
      GameConfig gameDefaults, PositionRegion meetingArea, CartographyDefinition cartography,
      MapKind kind, SpatialMetadata spatial) {
    this(displayName, playArea, verticalBounds, daySpawn, playerSlots, executionPositions,
        gameDefaults, meetingArea, cartography, kind, spatial, null);
  }

  /**
   * Treats the state as a MATCH map with empty spatial metadata and no panorama.
   */
  public MapDraftState(String displayName, PlayArea playArea, VerticalPlayBounds verticalBounds,
      PositionRegion daySpawn, List<PlayerSlot> playerSlots, List<PositionRegion> executionPositions,
      GameConfig gameDefaults, PositionRegion meetingArea, CartographyDefinition cartography) {
    this(displayName, playArea, verticalBounds, daySpawn, playerSlots, executionPositions, gameDefaults,
        meetingArea, cartography, MapKind.MATCH, SpatialMetadata.EMPTY);
  }

  public MapDraftState {
    // kind must be present because MapDraft.restore compares it with the draft's fixed kind.
    Objects.requireNonNull(kind);
    Objects.requireNonNull(spatial);
    // List.copyOf detaches the state from the draft's mutable lists and throws
    // NullPointerException for a null list or a null element.
    playerSlots = List.copyOf(playerSlots);
    executionPositions = List.copyOf(executionPositions);
  }
}
