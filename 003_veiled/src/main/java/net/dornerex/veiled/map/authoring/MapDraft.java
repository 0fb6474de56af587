/*
 * Holds a mutable, in-progress map that is created from scratch, copied from an existing
 * MapDefinition, forked under a new id or set up as a lobby, then edited through setters and slot
 * and position operations, and finally turned back into a MapDefinition by build. The map kind is
 * fixed when the draft is created. Operations on game defaults, the meeting area, player slots and
 * execution positions call requireMatch first, so a lobby draft rejects them with
 * IllegalStateException. snapshot captures the editable fields as a MapDraftState and restore
 * writes one back, and isolatedCopy combines the two to make a second draft whose slot and
 * execution lists are separate from this one's.
 */
package net.dornerex.veiled.map.authoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.map.spatial.TriggerVolume;

public final class MapDraft {
  private final String id;
  private final MapKind kind;
  /**
   * Starts empty and is replaced by a new SpatialMetadata on every location or trigger-volume edit
   * rather than being changed in place.
   */
  private SpatialMetadata spatial = SpatialMetadata.EMPTY;
  private String displayName, worldTemplateId;
  private PlayArea playArea;
  /**
   * A default range of -10 to 10, kept unless a spawn-based constructor, a copy, restore or a
   * setter replaces it.
   */
  private VerticalPlayBounds verticalBounds = new VerticalPlayBounds(-10, 10);
  private GameConfig gameDefaults;
  private PositionRegion daySpawn, meetingArea;
  private CartographyDefinition cartography;
  private MapPanoramaRef panorama;
  /**
   * These two lists are owned by the draft and are never handed out directly: the getters return
   * copies, and restore clears and refills these same list objects.
   */
  private final List<PlayerSlot> playerSlots = new ArrayList<>();
  private final List<PositionRegion> executionPositions = new ArrayList<>();

  /**
   * Creates a MATCH draft with the standard game config, no day spawn and the default vertical
   * bounds.
   */
  public MapDraft(String id, String displayName, String worldTemplateId, PlayArea playArea) {
    this(id, displayName, worldTemplateId, playArea, GameConfigs.standard());
  }

  public MapDraft(String id, String displayName, String worldTemplateId, PlayArea playArea,
      PositionRegion daySpawn) {
    this(id, displayName, worldTemplateId, playArea, GameConfigs.standard());
    this.daySpawn = daySpawn;
    // Replaces the -10 to 10 default with bounds derived from the day spawn alone, since no
    // meeting area, slots or execution positions exist yet.
    this.verticalBounds = VerticalPlayBounds.aroundPositions(daySpawn, null, List.of(), List.of());
  }

  /**
   * Every public path into the draft eventually runs through the six-argument constructor below.
   */
  private MapDraft(String id, String displayName, String worldTemplateId, PlayArea playArea,
      GameConfig gameDefaults) {
    this(id, displayName, worldTemplateId, playArea, gameDefaults, MapKind.MATCH);
  }

  private MapDraft(String id, String displayName, String worldTemplateId, PlayArea playArea,
      GameConfig gameDefaults, MapKind kind) {
    this.id = id;
    // The kind is checked for null here and is final, so restore can rely on it never changing.
    this.kind = Objects.requireNonNull(kind);
    this.displayName = displayName;
    this.worldTemplateId = worldTemplateId;
    this.playArea = playArea;
    this.gameDefaults = gameDefaults;
  }

  /**
   * Keeps the source's own id and world template id, so the built result replaces the same map.
   */
  public static MapDraft from(MapDefinition map) {
    return copyOf(map, map.id(), map.worldTemplateId());
  }

  /**
   * newId is used as both the id and the world template id, while every other field is copied from
   * the source.
   */
  public static MapDraft fork(String newId, MapDefinition source) {
    return copyOf(source, newId, newId);
  }

  private static MapDraft copyOf(MapDefinition source, String id, String worldTemplateId) {
    var map = new MapDraft(id, source.displayName(), worldTemplateId, source.playArea(), source.gameDefaults(),
        source.kind());
    map.spatial = source.spatial();
    map.daySpawn = source.daySpawn();
    map.verticalBounds = source.verticalBounds();
    map.meetingArea = source.meetingArea();
    map.cartography = source.cartography();
    map.panorama = source.panorama();
    // addAll copies the elements into this draft's own lists, so later slot or position edits
    // never reach the source's lists.
    map.playerSlots.addAll(source.playerSlots());
    map.executionPositions.addAll(source.executionPositions());
    return map;
  }

  public String id() { return id; }
  public MapKind kind() { return kind; }
  public SpatialMetadata spatial() { return spatial; }
  /**
   * Builds a LOBBY draft, so every requireMatch-guarded operation throws on it; its vertical
   * bounds are derived from the spawn in the same way as the spawn constructor does.
   */
  public static MapDraft lobby(String id, String name, String template, PlayArea area,
      PositionRegion spawn) {
    var map = new MapDraft(id, name, template, area, GameConfigs.standard(), MapKind.LOBBY);
    map.daySpawn = spawn; map.verticalBounds = VerticalPlayBounds.aroundPositions(spawn, null, List.of(), List.of());
    return map;
  }
  /**
   * Upserts by id: with locations [a, b] and a new b, b is replaced at index 1 and the order stays
   * [a, b]; a new c is appended to give [a, b, c].
   */
  public void putLocation(NamedLocation v) {
    var s = new ArrayList<>(spatial.locations());
    // Finds the first entry with the same id, or -1 when there is none.
    int i = IntStream.range(0, s.size()).filter(j -> s.get(j).id().equals(v.id())).findFirst().orElse(-1);
    if (i < 0) s.add(v); else s.set(i, v);
    spatial = new SpatialMetadata(s, spatial.triggerVolumes());
  }
  /**
   * Drops every location with this id; an unknown id still rebuilds the metadata with the same
   * contents.
   */
  public void removeLocation(String id) { spatial = new SpatialMetadata(spatial.locations().stream().filter(v -> !v.id().equals(id)).toList(), spatial.triggerVolumes()); }
  /**
   * Same upsert-by-id rule as putLocation, applied to trigger volumes while the locations are
   * carried over unchanged.
   */
  public void putTriggerVolume(TriggerVolume v) { var s = new ArrayList<>(spatial.triggerVolumes()); int i = IntStream.range(0,s.size()).filter(j->s.get(j).id().equals(v.id())).findFirst().orElse(-1); if(i<0) s.add(v); else s.set(i,v); spatial=new SpatialMetadata(spatial.locations(),s); }
  public void removeTriggerVolume(String id) { spatial=new SpatialMetadata(spatial.locations(),spatial.triggerVolumes().stream().filter(v->!v.id().equals(id)).toList()); }
  public String displayName() { return displayName; }
  public String worldTemplateId() { return worldTemplateId; }
  public PlayArea playArea() { return playArea; }
  public VerticalPlayBounds verticalBounds() { return verticalBounds; }
  public void setVerticalBounds(VerticalPlayBounds bounds) { this.verticalBounds = Objects.requireNonNull(bounds); }
  public void expandVerticalBoundsFor(PositionRegion region) {
    // A null region leaves the bounds unchanged, so optional regions such as an unset meeting area
    // can be passed without a check.
    if (region != null) verticalBounds = verticalBounds.expandedTo(region.y());
  }
  public GameConfig gameDefaults() { return gameDefaults; }
  public void setGameDefaults(GameConfig gameDefaults) {
    requireMatch();
    this.gameDefaults = gameDefaults;
  }
  public PositionRegion daySpawn() { return daySpawn; }
  public PositionRegion meetingArea() { return meetingArea; }
  public CartographyDefinition cartography() { return cartography; }
  public void setCartography(CartographyDefinition cartography) { this.cartography = cartography; }
  public MapPanoramaRef panorama() { return panorama; }
  public void setPanorama(MapPanoramaRef panorama) { this.panorama = panorama; }
  /**
   * Both getters return immutable copies, so callers cannot change the draft through the returned
   * lists.
   */
  public List<PlayerSlot> playerSlots() { return List.copyOf(playerSlots); }
  public List<PositionRegion> executionPositions() { return List.copyOf(executionPositions); }
  /**
   * The live lists are passed here, but MapDraftState copies them in its constructor, so later
   * edits to this draft do not change the snapshot.
   */
  public MapDraftState snapshot() {
    return new MapDraftState(displayName, playArea, verticalBounds, daySpawn, playerSlots,
        executionPositions, gameDefaults, meetingArea, cartography, kind, spatial, panorama);
  }
  public MapDraft isolatedCopy() {
    // The copy keeps the same id and world template id; restore then fills in everything else from
    // a fresh snapshot.
    var copy = new MapDraft(id, displayName, worldTemplateId, playArea, gameDefaults, kind);
    copy.restore(snapshot());
    return copy;
  }
  public void restore(MapDraftState s) {
    // A state taken from a draft of a different kind is rejected. The id and world template id are
    // not part of the state and stay as they are.
    if (s.kind() != kind) throw new IllegalArgumentException("Cannot change workspace map kind");
    spatial = s.spatial(); displayName = s.displayName(); playArea = s.playArea();
    verticalBounds = s.verticalBounds();
    daySpawn = s.daySpawn(); meetingArea = s.meetingArea(); cartography = s.cartography();
    panorama = s.panorama(); gameDefaults = s.gameDefaults();
    // Clearing and refilling keeps the final list objects in place.
    playerSlots.clear(); playerSlots.addAll(s.playerSlots());
    executionPositions.clear(); executionPositions.addAll(s.executionPositions());
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setPlayArea(PlayArea playArea) {
    this.playArea = playArea;
  }

  public void setDaySpawn(PositionRegion daySpawn) {
    this.daySpawn = daySpawn;
  }

  public void setMeetingArea(PositionRegion meetingArea) {
    requireMatch();
    this.meetingArea = meetingArea;
  }

  public void addPlayerSlot() {
    requireMatch();
    // A new slot has neither a house nor a meeting seat.
    playerSlots.add(new PlayerSlot(null, null));
  }

  public void insertPlayerSlot(int index) {
    requireMatch();
    // Unlike the other index checks, index equal to size is accepted here and appends the slot at
    // the end.
    if (index < 0 || index > playerSlots.size()) throw new IllegalArgumentException("Slot index out of range: " + index);
    playerSlots.add(index, new PlayerSlot(null, null));
  }

  public void swapPlayerSlots(int first, int second) {
    requireMatch();
    // Both indices are checked before anything moves; swapping an index with itself leaves the
    // list unchanged.
    Collections.swap(playerSlots, requireIndex(playerSlots, first), requireIndex(playerSlots, second));
  }

  public void removePlayerSlot(int index) {
    requireMatch();
    playerSlots.remove(requireIndex(playerSlots, index));
  }

  public void setSlotHouse(int index, PositionRegion region) {
    requireMatch();
    var old = playerSlots.get(requireIndex(playerSlots, index));
    // Replaces only the house and keeps the existing meeting seat; setSlotMeetingSeat below does
    // the reverse.
    playerSlots.set(index, new PlayerSlot(region, old.meetingSeat()));
  }

  public void setSlotMeetingSeat(int index, PositionRegion region) {
    requireMatch();
    var old = playerSlots.get(requireIndex(playerSlots, index));
    playerSlots.set(index, new PlayerSlot(old.house(), region));
  }

  public void moveSlot(int from, int to) {
    requireMatch();
    requireIndex(playerSlots, from);
    // to is checked against the size before the removal, and the list shrinks by one before the
    // insert, so with 3 slots moveSlot(0, 2) removes index 0 and then appends the slot at index 2,
    // the new end.
    if (to < 0 || to >= playerSlots.size()) throw new IllegalArgumentException("Slot index out of range: " + to);
    var slot = playerSlots.remove(from);
    playerSlots.add(to, slot);
  }

  public void addExecutionPosition(PositionRegion region) {
    requireMatch();
    executionPositions.add(region);
  }

  public void setExecutionPosition(int index, PositionRegion region) {
    requireMatch();
    executionPositions.set(requireIndex(executionPositions, index), region);
  }

  public void removeExecutionPosition(int index) {
    requireMatch();
    executionPositions.remove(requireIndex(executionPositions, index));
  }

  public void clearExecutionPositions() {
    requireMatch();
    executionPositions.clear();
  }

  /**
   * Returns the index so the check can be written inline inside the list call it guards.
   */
  private static int requireIndex(List<?> values, int index) {
    if (index < 0 || index >= values.size()) {
      throw new IllegalArgumentException("Position index out of range: " + index);
    }
    return index;
  }

  /**
   * Gatekeeper for match-only metadata; lobby drafts fail here before any change is made.
   */
  private void requireMatch() {
    if (kind != MapKind.MATCH) throw new IllegalStateException("Match metadata is not available for a lobby");
  }

  /**
   * Assembles a MapDefinition from the current field values, stamped with the given revision.
   */
  public MapDefinition build(long revision) {
    return new MapDefinition(9, id, displayName, worldTemplateId, playArea,
        verticalBounds, daySpawn, playerSlots, executionPositions, gameDefaults, revision, meetingArea,
        cartography, revision, kind, spatial, panorama);
  }

  /**
   * Uses revision 0.
   */
  public MapDefinition build() { return build(0L); }
}
