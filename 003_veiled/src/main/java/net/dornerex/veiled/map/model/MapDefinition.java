/*
 * An immutable record describing a map's layout, game defaults, revision counters and optional
 * extras. Each shorter constructor fills in one or more defaults and delegates to the next longer
 * one, ending at the canonical constructor. The defaults are a null panorama, MATCH kind with
 * empty spatial metadata, artifact revision equal to revision, null cartography, computed vertical
 * bounds and a null meeting area. The canonical constructor checks kind, spatial data and
 * revisions and copies the lists. Callers read the session view through matchMap, compare layouts
 * with sameGeometryAs and derive copies with withArtifactRevision.
 */
package net.dornerex.veiled.map.model;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.game.session.contract.MatchMap;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialMetadata;

public record MapDefinition(int schemaVersion,
                            String id,
                            String displayName,
                            String worldTemplateId,
                            PlayArea playArea,
                            VerticalPlayBounds verticalBounds,
                            PositionRegion daySpawn,
                            List<PlayerSlot> playerSlots,
                            List<PositionRegion> executionPositions,
                            GameConfig gameDefaults,
                            long revision,
                            PositionRegion meetingArea,
                            CartographyDefinition cartography,
                            long artifactRevision,
                            MapKind kind,
                            SpatialMetadata spatial,
                            MapPanoramaRef panorama) {
    public static final int CURRENT_SCHEMA = 9;

    /**
     * Leaves panorama null, so hasPanorama reports false for maps built this way.
     */
    public MapDefinition(int schemaVersion,
                         String id,
                         String displayName,
                         String worldTemplateId,
                         PlayArea playArea,
                         VerticalPlayBounds verticalBounds,
                         PositionRegion daySpawn,
                         List<PlayerSlot> playerSlots,
                         List<PositionRegion> executionPositions,
                         GameConfig gameDefaults,
                         long revision,
                         PositionRegion meetingArea,
                         CartographyDefinition cartography,
                         long artifactRevision,
                         MapKind kind,
                         SpatialMetadata spatial) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea, verticalBounds, daySpawn, playerSlots, executionPositions,
            gameDefaults, revision, meetingArea, cartography, artifactRevision, kind, spatial, null);
    }

    /**
     * Defaults to a MATCH map with SpatialMetadata.EMPTY, so sameDestinationsAs compares whatever
     * locations EMPTY reports.
     */
    public MapDefinition(int schemaVersion,
                         String id,
                         String displayName,
                         String worldTemplateId,
                         PlayArea playArea,
                         VerticalPlayBounds verticalBounds,
                         PositionRegion daySpawn,
                         List<PlayerSlot> playerSlots,
                         List<PositionRegion> executionPositions,
                         GameConfig gameDefaults,
                         long revision,
                         PositionRegion meetingArea,
                         CartographyDefinition cartography,
                         long artifactRevision) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea, verticalBounds, daySpawn, playerSlots,
            executionPositions, gameDefaults, revision, meetingArea, cartography, artifactRevision, MapKind.MATCH, SpatialMetadata.EMPTY);
    }

    /**
     * Passes revision as the artifact revision, which always passes the canonical range check
     * because the two values are equal.
     */
    public MapDefinition(int schemaVersion,
                         String id,
                         String displayName,
                         String worldTemplateId,
                         PlayArea playArea,
                         VerticalPlayBounds verticalBounds,
                         PositionRegion daySpawn,
                         List<PlayerSlot> playerSlots,
                         List<PositionRegion> executionPositions,
                         GameConfig gameDefaults,
                         long revision,
                         PositionRegion meetingArea,
                         CartographyDefinition cartography) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea, verticalBounds, daySpawn, playerSlots,
            executionPositions, gameDefaults, revision, meetingArea, cartography, revision);
    }

    /**
     * Builds a map without cartography, so hasCartography returns false.
     */
    public MapDefinition(int schemaVersion,
                         String id,
                         String displayName,
                         String worldTemplateId,
                         PlayArea playArea,
                         VerticalPlayBounds verticalBounds,
                         PositionRegion daySpawn,
                         List<PlayerSlot> playerSlots,
                         List<PositionRegion> executionPositions,
                         GameConfig gameDefaults,
                         long revision,
                         PositionRegion meetingArea) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea, verticalBounds, daySpawn, playerSlots,
            executionPositions, gameDefaults, revision, meetingArea, null);
    }

    /**
     * Derives vertical bounds from the spawn, meeting area, every slot's house and meeting seat,
     * and the execution positions, with a ten-block margin either side. Null regions among these
     * are skipped.
     */
    public MapDefinition(int schemaVersion,
                          String id,
                          String displayName,
                          String worldTemplateId,
                          PlayArea playArea,
                          PositionRegion daySpawn,
                          List<PlayerSlot> playerSlots,
                          List<PositionRegion> executionPositions,
                          GameConfig gameDefaults,
                          long revision,
                          PositionRegion meetingArea) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea,
            VerticalPlayBounds.aroundPositions(daySpawn, meetingArea, playerSlots, executionPositions),
            daySpawn, playerSlots, executionPositions, gameDefaults, revision, meetingArea);
    }

    /**
     * Leaves the meeting area null; aroundPositions skips it when computing vertical bounds.
     */
    public MapDefinition(int schemaVersion,
                          String id,
                          String displayName,
                          String worldTemplateId,
                          PlayArea playArea,
                          PositionRegion daySpawn,
                          List<PlayerSlot> playerSlots,
                          List<PositionRegion> executionPositions,
                          GameConfig gameDefaults,
                          long revision) {
        this(schemaVersion, id, displayName, worldTemplateId, playArea, daySpawn, playerSlots, executionPositions,
            gameDefaults, revision, null);
    }

    public MapDefinition {
        // Both must be present: sameGeometryAs compares kind and reads spatial locations without
        // null checks.
        Objects.requireNonNull(kind);
        Objects.requireNonNull(spatial);
        // Zero means "not set" and takes the map revision; for example revision 7 with artifact
        // revision 0 stores 7.
        if (artifactRevision == 0) artifactRevision = revision;
        // After defaulting, the artifact revision must lie in 0..revision. Revision 5 with
        // artifact revision 6 throws. A negative revision always fails, since 0 becomes that
        // negative value.
        if (artifactRevision < 0 || artifactRevision > revision) throw new IllegalArgumentException("Invalid map artifact revision");
        // Null lists become empty, and List.copyOf yields unmodifiable lists and rejects null
        // elements, so callers cannot change the stored slots afterwards.
        playerSlots = List.copyOf(playerSlots == null ? List.of() : playerSlots);
        executionPositions = List.copyOf(executionPositions == null ? List.of() : executionPositions);
    }

    /**
     * Exposes only the parts a match session needs: play area, spawn, player slots, execution
     * positions and meeting area. Vertical bounds, cartography and metadata are left out.
     */
    public MatchMap matchMap() {
        return new MatchMap(playArea, daySpawn, playerSlots, executionPositions, meetingArea);
    }

    public boolean hasCartography() {
        return cartography != null;
    }

    public boolean hasPanorama() {
        return panorama != null;
    }

    /**
     * The new value goes through the canonical checks, so 0 resets the artifact revision to
     * revision and anything above revision throws.
     */
    public MapDefinition withArtifactRevision(long value) {
        return new MapDefinition(schemaVersion, id, displayName, worldTemplateId, playArea, verticalBounds, daySpawn, playerSlots,
                executionPositions, gameDefaults, revision, meetingArea, cartography, value, kind, spatial, panorama);
    }

    /**
     * Compares only layout. Display name, schema version, game defaults, both revisions,
     * cartography and panorama are ignored. Spatial metadata counts only through location IDs and
     * targets. A null argument yields false.
     */
    public boolean sameGeometryAs(MapDefinition other) {
        return other != null
                && kind == other.kind
                && sameDestinationsAs(other)
                && Objects.equals(id, other.id)
                && Objects.equals(worldTemplateId, other.worldTemplateId)
                && Objects.equals(playArea, other.playArea)
                && Objects.equals(verticalBounds, other.verticalBounds)
                && Objects.equals(daySpawn, other.daySpawn)
                && playerSlots.equals(other.playerSlots)
                && executionPositions.equals(other.executionPositions)
                && Objects.equals(meetingArea, other.meetingArea);
    }

    /**
     * Pairs locations by index, so the same destinations in a different order count as different.
     * Other location properties beyond ID and target are not compared.
     */
    private boolean sameDestinationsAs(MapDefinition other) {
        List<NamedLocation> locations = spatial.locations();
        List<NamedLocation> others = other.spatial.locations();
        if (locations.size() != others.size()) return false;
        for (int i = 0; i < locations.size(); i++) {
            if (!locations.get(i).id().equals(others.get(i).id())
                    || !locations.get(i).target().equals(others.get(i).target())) return false;
        }
        return true;
    }

    /**
     * The same player-slot count that MapCapacity.supportsPlayers checks against.
     */
    public int capacity() {
        return playerSlots.size();
    }
}
