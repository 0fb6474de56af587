/*
 * Reads the manifest fields shared by every lobby-release format. For historical formats, it also
 * decodes the embedded definition through the sealed schema-9 path. read demands an exact key set,
 * checks the release id and decodes each artifact, and readHistorical adds a fixed
 * movement-profile check. The format-specific readers call these methods and then add their own
 * fields.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.server.lobby.LobbyRelease;

/** Shared manifest fields consumed by the lobby-release decoders. */
record LobbyReleaseFields(
        String id,
        String movement,
        JsonObject definition,
        List<LobbyRelease.Artifact> artifacts) {

    /**
     * Historical releases are accepted only with exactly this movement profile string.
     */
    private static final String HISTORICAL_MOVEMENT = "standing-player-0.6x1.8-v5";

    record Historical(LobbyReleaseFields envelope, LobbyMapV9Reader.Decoded definition) {}

    static LobbyReleaseFields read(JsonObject object, String expectedId, Set<String> fields) throws IOException {
        // Each caller passes its own full key set, so a manifest with a missing or extra top-level
        // key is rejected before any value is read.
        if (!object.keySet().equals(fields)) {
            throw new IOException("Invalid lobby release manifest fields");
        }
        String id = string(object, "releaseId");
        if (!id.equals(expectedId)) {
            throw new IOException("Lobby release identity mismatch");
        }
        // Artifacts are decoded one by one and then copied into an unmodifiable list.
        ArrayList<LobbyRelease.Artifact> artifacts = new ArrayList<>();
        for (JsonElement artifact : object.getAsJsonArray("artifacts")) {
            artifacts.add(StrictJson.decode(artifact.getAsJsonObject(), LobbyRelease.Artifact.class));
        }
        return new LobbyReleaseFields(
                id,
                string(object, "movementProfile"),
                object.getAsJsonObject("definition"),
                List.copyOf(artifacts));
    }

    static Historical readHistorical(JsonObject source, String expectedId, Set<String> fields) throws IOException {
        LobbyReleaseFields envelope = read(source, expectedId, fields);
        // The movement profile is checked before the definition is decoded, so a release with
        // another profile never reaches the schema-9 reader.
        if (!HISTORICAL_MOVEMENT.equals(envelope.movement())) {
            throw new IOException("Unsupported historical lobby movement");
        }
        return new Historical(envelope, LobbyMapV9Reader.sealed(envelope.definition()));
    }

    static MapCompatibility compatibility(JsonObject object) throws IOException {
        return StrictJson.decode(object.getAsJsonObject("compatibility"), MapCompatibility.class);
    }

    /**
     * Accepts only a JSON string primitive: a number or boolean is rejected rather than converted.
     * The key name goes into the error message.
     */
    static String string(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Invalid " + key);
        }
        return value.getAsString();
    }
}
