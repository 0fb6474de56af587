/*
 * Converts roster preference documents to and from a versioned JSON envelope, storing each join
 * state by its enum name. Decoding accepts only input that re-encodes to exactly the same JSON, so
 * each valid value has a single wire form.
 */
package net.dornerex.veiled.server.setup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.VersionedJsonEnvelope;

/** Strict versioned codec for roster preferences. */
final class LobbyRosterDocumentCodec {
    private static final Gson JSON = new Gson();
    private static final String TYPE = "veiled-lobby-roster-preferences";
    private static final Set<String> FIELDS = Set.of(
            "commitId", "preferenceRevision", "operationId", "operationDigest", "preferences");

    private LobbyRosterDocumentCodec() {
    }

    record Preference(UUID playerId, String lastKnownName, String state) {
    }

    record Payload(UUID commitId, long preferenceRevision, UUID operationId, String operationDigest,
            List<Preference> preferences) {
    }

    static JsonObject encode(LobbyRosterDocument document) {
        return VersionedJsonEnvelope.wrap(TYPE, payload(document));
    }

    static LobbyRosterDocument decode(JsonObject document) throws IOException {
        var object = VersionedJsonEnvelope.unwrapOrLegacy(document, TYPE, FIELDS);
        var payload = StrictJson.decode(object, Payload.class);
        try {
            var decoded = new LobbyRosterDocument(payload.commitId(), payload.preferenceRevision(),
                    payload.operationId(), payload.operationDigest(),
                    payload.preferences().stream()
                            .map(value -> new WaitingRoster.Entry(value.playerId(), value.lastKnownName(),
                                    JoinState.valueOf(value.state())))
                            .toList());
            // Re-encoding the decoded value and comparing it with the input rejects any JSON the
            // encoder would not produce for that value. The store relies on this when it compares
            // wire JSON during recovery.
            if (!payload(decoded).equals(object)) {
                throw new IOException("Noncanonical roster preferences");
            }
            return decoded;
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid roster preferences", invalid);
        }
    }

    /**
     * Both encode and the canonical check in decode build the unwrapped payload here, so the two
     * cannot disagree.
     */
    private static JsonObject payload(LobbyRosterDocument document) {
        return JSON.toJsonTree(new Payload(document.commitId(), document.preferenceRevision(),
                document.operationId(), document.operationDigest(), document.preferences().stream()
                        .map(value -> new Preference(value.playerId(), value.lastKnownName(), value.state().name()))
                        .toList())).getAsJsonObject();
    }
}
