/*
 * Wraps a JSON payload in a typed, versioned envelope and unwraps it again, accepting bare legacy
 * payloads. Both forms must carry exactly the expected payload fields, and each result is a deep
 * copy detached from its input.
 */
package net.dornerex.veiled.infrastructure.persistence;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;

/// Versioned wrapper for durable JSON files with a fixed `{documentType, formatVersion, payload}`
/// field set.
///
/// Readers use [#unwrapOrLegacy], which accepts older envelope-free files and rejects
/// partial or invalid envelopes before their payload is consumed.
public final class VersionedJsonEnvelope {
    private static final Set<String> FIELDS = Set.of(
            "documentType",
            "formatVersion",
            "payload"
    );

    private VersionedJsonEnvelope() {
    }

    public static JsonObject wrap(String type, JsonObject payload) {
        var document = new JsonObject();
        document.addProperty("documentType", type);
        document.addProperty("formatVersion", 1);
        // Deep copy, so later edits to the caller's object do not change the document.
        document.add("payload", payload.deepCopy());
        return document;
    }

    public static JsonObject unwrapOrLegacy(JsonObject document, String type, Set<String> payloadFields) throws IOException {
        var payload = document;
        // Any one of the three reserved keys marks the document as an envelope, after which every
        // check is strict; a legacy object with its own "payload" field is therefore treated as an
        // envelope and rejected unless it matches exactly.
        if (FIELDS.stream().anyMatch(document::has)) {
            if (!document.keySet().equals(FIELDS)
                    || !new JsonPrimitive(type).equals(document.get("documentType"))
                    || StrictJson.integer(document, "formatVersion") != 1L
                    || !document.get("payload").isJsonObject()) {
                throw new IOException("Unsupported or invalid " + type + " envelope");
            }
            payload = document.getAsJsonObject("payload");
        }
        // Exact set equality: a missing or extra field is rejected in both forms.
        if (!payload.keySet().equals(payloadFields)) {
            throw new IOException("Invalid " + type + " payload fields");
        }
        return payload.deepCopy();
    }
}
