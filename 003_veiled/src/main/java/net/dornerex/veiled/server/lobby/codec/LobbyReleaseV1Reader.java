/*
 * Reads a format-1 lobby release manifest, which has only the five shared fields, and decodes its
 * definition through the sealed schema-9 path. The format number 1 is supplied by this reader, not
 * taken from the manifest's format value.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

import net.dornerex.veiled.server.lobby.LobbyRelease;

public final class LobbyReleaseV1Reader {
    private static final Set<String> FIELDS = Set.of(
            "format", "releaseId", "movementProfile", "definition", "artifacts");

    private LobbyReleaseV1Reader() {}

    public static DecodedLobbyRelease read(String expectedId, JsonObject object) throws IOException {
        LobbyReleaseFields.Historical historical = LobbyReleaseFields.readHistorical(object, expectedId, FIELDS);
        LobbyReleaseFields fields = historical.envelope();
        // The release and the V1 decoded record share the id and movement profile. The semantic
        // string comes from the sealed definition decode.
        LobbyRelease release = new LobbyRelease(
                fields.id(), 1, fields.movement(), historical.definition().map(), fields.artifacts());
        return new DecodedLobbyRelease(release, new DecodedLobbyRelease.V1(
                fields.id(), fields.movement(), historical.definition().semantic()));
    }
}
