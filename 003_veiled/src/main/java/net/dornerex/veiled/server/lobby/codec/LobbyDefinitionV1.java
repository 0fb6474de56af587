/*
 * Holds the schema-1 lobby definition and converts between it and a `MapDefinition`. The compact
 * constructor rejects a bad schema, id, display name, template id or revision pair, and requires
 * non-null play area, vertical bounds, spawn and spatial data. `cartography` and `panorama` are
 * not checked. `fromMap` builds a definition from a lobby map, and `runtimeProjection` builds a
 * lobby `MapDefinition` back from these fields, with fixed values in the slots this record does
 * not carry.
 */
package net.dornerex.veiled.server.lobby.codec;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.SpatialMetadata;

public record LobbyDefinitionV1(
    int schema,
    String id,
    String displayName,
    String worldTemplateId,
    PlayArea playArea,
    VerticalPlayBounds verticalBounds,
    PositionRegion spawn,
    long metadataRevision,
    long artifactRevision,
    SpatialMetadata spatial,
    CartographyDefinition cartography,
    MapPanoramaRef panorama
) {
    public static final int SCHEMA = 1;

    public LobbyDefinitionV1 {
        // The template id must be non-empty and contain only lowercase letters, digits,
        // underscores and hyphens, so "Lobby_A" is rejected. Both checks throw the same message.
        if (schema != SCHEMA
            || !MapIds.valid(id)
            || displayName == null
            || displayName.isBlank()
            || worldTemplateId == null
            || !worldTemplateId.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid lobby descriptor");
        }
        // The artifact revision must be positive and no later than the metadata revision. With
        // metadata revision 5, artifact revision 3 passes, while 6 or 0 throws.
        if (artifactRevision <= 0 || artifactRevision > metadataRevision) {
            throw new IllegalArgumentException("Invalid lobby descriptor");
        }
        Objects.requireNonNull(playArea);
        Objects.requireNonNull(verticalBounds);
        Objects.requireNonNull(spawn);
        Objects.requireNonNull(spatial);
    }

    /**
     * Accepts only `LOBBY` maps. The map's day spawn becomes the spawn, and its revision becomes
     * the metadata revision.
     */
    public static LobbyDefinitionV1 fromMap(MapDefinition map) {
        if (map.kind() != MapKind.LOBBY) throw new IllegalArgumentException("Lobby map required");
        return new LobbyDefinitionV1(
            SCHEMA,
            map.id(),
            map.displayName(),
            map.worldTemplateId(),
            map.playArea(),
            map.verticalBounds(),
            map.daySpawn(),
            map.revision(),
            map.artifactRevision(),
            map.spatial(),
            map.cartography(),
            map.panorama()
        );
    }

    /**
     * Fills the remaining arguments with the literal 9, two empty lists, `GameConfigs.standard()`
     * and a null, and always sets the kind to `LOBBY`.
     */
    public MapDefinition runtimeProjection() {
        return new MapDefinition(
            9,
            id,
            displayName,
            worldTemplateId,
            playArea,
            verticalBounds,
            spawn,
            List.of(),
            List.of(),
            GameConfigs.standard(),
            metadataRevision,
            null,
            cartography,
            artifactRevision,
            MapKind.LOBBY,
            spatial,
            panorama
        );
    }
}
