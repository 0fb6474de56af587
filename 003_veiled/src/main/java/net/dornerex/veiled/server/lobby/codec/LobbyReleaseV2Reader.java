/*
 * Reads a format-2 lobby release manifest, which adds compatibility and primaryAdapterPolicy to
 * the format-1 fields. The historical envelope and the definition are checked first, and then the
 * two extra fields are decoded from the same object.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.server.lobby.LobbyRelease;

public final class LobbyReleaseV2Reader {
    private static final Set<String> FIELDS = Set.of(
            "format", "releaseId", "movementProfile", "definition", "artifacts",
            "compatibility", "primaryAdapterPolicy");

    private LobbyReleaseV2Reader() {}

    public static DecodedLobbyRelease read(String expectedId, JsonObject object) throws IOException {
        LobbyReleaseFields.Historical historical = LobbyReleaseFields.readHistorical(object, expectedId, FIELDS);
        MapCompatibility compatibility = LobbyReleaseFields.compatibility(object);
        String policy = LobbyReleaseFields.string(object, "primaryAdapterPolicy");
        LobbyReleaseFields fields = historical.envelope();
        // The format number 2 comes from this reader. Format 2 carries no content requirements, so
        // that slot of the release is null.
        LobbyRelease release = new LobbyRelease(
                fields.id(), 2, fields.movement(), historical.definition().map(),
                fields.artifacts(), compatibility, policy, null);
        return new DecodedLobbyRelease(release, new DecodedLobbyRelease.V2(
                fields.id(), fields.movement(), historical.definition().semantic(),
                compatibility, policy));
    }
}
