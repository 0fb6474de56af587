/*
 * Reads and writes the current format-3 lobby release manifest. Unlike the historical readers,
 * read decodes the definition as LobbyDefinitionV1, with no movement-profile check. It then runs
 * MapValidationService on the projected map before building the release. write works the other
 * way, re-encoding the release's MapDefinition through LobbyDefinitionV1 and serializing a Wire
 * record whose component names match FIELDS.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.lobby.LobbyRelease;

/** Current lobby release envelope, including content requirements. */
public final class LobbyReleaseV3Codec {
    private static final Set<String> FIELDS = Set.of(
            "format", "releaseId", "movementProfile", "definition", "artifacts",
            "compatibility", "primaryAdapterPolicy", "contentRequirements");

    /**
     * The component names are the JSON keys that write produces, and they are the same eight names
     * that read requires in FIELDS.
     */
    private record Wire(
            int format,
            String releaseId,
            String movementProfile,
            JsonObject definition,
            List<LobbyRelease.Artifact> artifacts,
            MapCompatibility compatibility,
            String primaryAdapterPolicy,
            LobbyContentRequirements contentRequirements) {}

    private LobbyReleaseV3Codec() {}

    public static DecodedLobbyRelease read(String expectedId, JsonObject object) throws IOException {
        LobbyReleaseFields fields = LobbyReleaseFields.read(object, expectedId, FIELDS);
        LobbyDefinitionV1 definition = LobbyDefinitionJson.decode(fields.definition(), LobbyDefinitionV1.class);
        MapCompatibility compatibility = LobbyReleaseFields.compatibility(object);
        String policy = LobbyReleaseFields.string(object, "primaryAdapterPolicy");
        LobbyContentRequirements requirements = StrictJson.decode(object.getAsJsonObject("contentRequirements"),
                LobbyContentRequirements.class);
        MapDefinition map = definition.runtimeProjection();
        // Structural decoding alone does not accept the map. Any validation issue aborts the read,
        // and the issues are included in the message.
        ValidationReport validation = new MapValidationService().validateDefinition(map);
        if (!validation.valid()) {
            throw new IOException("Invalid lobby descriptor: " + validation.issues());
        }
        LobbyRelease release = new LobbyRelease(fields.id(), 3, fields.movement(), map,
                fields.artifacts(), compatibility, policy, requirements);
        return new DecodedLobbyRelease(release, new DecodedLobbyRelease.V3(
                fields.id(), fields.movement(), LobbyDefinitionJson.semantic(fields.definition()), compatibility,
                policy, requirements));
    }

    public static byte[] write(LobbyRelease release) {
        // Releases read through the V1 or V2 readers carry format 1 or 2, so they cannot be
        // written back, and write throws IllegalArgumentException for them.
        if (release.format() != 3) {
            throw new IllegalArgumentException("Only the current lobby format can be sealed");
        }
        // The definition JSON is rebuilt from the runtime MapDefinition held by the release.
        JsonObject descriptor = LobbyDefinitionJson.encode(LobbyDefinitionV1.fromMap(release.definition()));
        Wire wire = new Wire(release.format(), release.releaseId(), release.movementProfile(),
                descriptor, release.artifacts(), release.compatibility(),
                release.primaryAdapterPolicy(), release.contentRequirements());
        // Serialized with StrictJson's shared Gson instance and encoded as UTF-8 bytes.
        return StrictJson.GSON.toJson(wire).getBytes(StandardCharsets.UTF_8);
    }
}
