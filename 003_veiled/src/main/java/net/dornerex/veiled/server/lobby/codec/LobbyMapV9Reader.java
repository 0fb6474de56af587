/*
 * Decodes a schema-9 lobby map JSON object into the runtime MapDefinition, with an editable mode
 * for authoring and a stricter sealed mode for published releases. decode checks the schema
 * number, the required keys, the prices and the revisions on a normalized copy made by
 * LobbyGameDefaultsV9. It then binds that copy to the closed Wire record and projects it into a
 * MapDefinition. The sealed path also returns a semantic string computed from the same normalized
 * copy.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;

/** Decodes schema-9 lobby map definitions through a closed wire projection. */
public final class LobbyMapV9Reader {

    private static final int SCHEMA = 9;

    /**
     * These keys must be present and non-null. Other keys, such as daySpawn, meetingArea,
     * cartography, artifactRevision and panorama, may be absent. Extra keys are not rejected here,
     * unlike the exact key check on gameDefaults.
     */
    private static final Set<String> REQUIRED_FIELDS = Set.of(
            "schemaVersion", "id", "displayName", "worldTemplateId", "playArea",
            "verticalBounds", "playerSlots", "executionPositions", "gameDefaults",
            "revision", "kind", "spatial");

    private record Wire(
            int schemaVersion,
            String id,
            String displayName,
            String worldTemplateId,
            PlayArea playArea,
            VerticalPlayBounds verticalBounds,
            PositionRegion daySpawn,
            List<PlayerSlot> playerSlots,
            List<PositionRegion> executionPositions,
            LobbyGameDefaultsV9 gameDefaults,
            long revision,
            PositionRegion meetingArea,
            CartographyDefinition cartography,
            long artifactRevision,
            String kind,
            SpatialMetadata spatial,
            MapPanoramaRef panorama) {

        /**
         * The decoded game defaults are checked by binding but are not carried over. The
         * projection uses GameConfigs.standard() instead, and it fixes the schema at 9 and the
         * kind at LOBBY.
         */
        MapDefinition runtimeProjection() {
            return new MapDefinition(SCHEMA, id, displayName, worldTemplateId, playArea, verticalBounds,
                    daySpawn, playerSlots, executionPositions, GameConfigs.standard(), revision,
                    meetingArea, cartography, artifactRevision, MapKind.LOBBY, spatial, panorama);
        }
    }

    record Decoded(MapDefinition map, String semantic) {}

    private LobbyMapV9Reader() {}

    public static MapDefinition editable(JsonObject source) throws IOException {
        return decode(source, false).map();
    }

    static Decoded sealed(JsonObject source) throws IOException {
        return decode(source, true);
    }

    private static Decoded decode(JsonObject source, boolean sealed) throws IOException {
        // The schema number is checked before any other field, so an older or newer map raises
        // RepublishingRequired rather than a generic field error.
        if (StrictJson.integer(source, "schemaVersion") != SCHEMA) {
            throw new LobbyReleaseCodec.RepublishingRequired("Unsupported sealed lobby map schema");
        }
        if (!source.keySet().containsAll(REQUIRED_FIELDS)
                || REQUIRED_FIELDS.stream().anyMatch(field -> source.get(field).isJsonNull())) {
            throw new IOException("Invalid schema-9 lobby map fields");
        }
        JsonObject input = LobbyGameDefaultsV9.normalizePrices(source);
        long revision = StrictJson.integer(input, "revision");
        // In editable mode, an absent artifactRevision defaults to revision, and the property is
        // added only to the normalized copy. Sealed input must carry its own artifactRevision.
        if (!sealed && !input.has("artifactRevision")) {
            input.addProperty("artifactRevision", revision);
        }
        long artifact = StrictJson.integer(input, "artifactRevision");
        // && binds tighter than ||, so both modes require 0 <= artifactRevision <= revision, and
        // the sealed clause adds revision > 0, artifactRevision > 0 and a daySpawn. For example,
        // revision 4 with artifactRevision 5 fails in both modes, while revision 0 with no
        // artifactRevision passes only in editable mode.
        if (artifact > revision || artifact < 0 || sealed
                && (revision <= 0 || artifact <= 0 || !input.has("daySpawn"))) {
            throw new IOException("Invalid schema-9 lobby revisions or spawn");
        }
        Wire wire = LobbyDefinitionJson.decode(input, Wire.class);
        if (!"LOBBY".equals(wire.kind())) {
            throw new IOException("Invalid schema-9 lobby kind");
        }
        // The semantic string is taken from the normalized input, so it includes the inferred
        // price types and any defaulted artifactRevision.
        return new Decoded(wire.runtimeProjection(), LobbyDefinitionJson.semantic(input));
    }
}
