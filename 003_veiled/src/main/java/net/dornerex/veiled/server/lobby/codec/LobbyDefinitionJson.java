/*
 * Decodes lobby definition JSON with the map geometry Gson configuration, and rejects input that
 * does not come back unchanged after decoding and re-encoding. `semantic` gives the canonical form
 * used for that comparison. Object keys are sorted at every depth, array order is kept, and
 * numbers have trailing zeros stripped, so key order or 1.0 versus 1 never counts as a difference.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Map;

import net.dornerex.veiled.map.persistence.MapJson;

final class LobbyDefinitionJson {
    private static final Gson JSON = MapJson.geometryV1().create();

    private LobbyDefinitionJson() { }

    /**
     * Example: source {"b":1.0,"a":2} and re-encoded {"a":2,"b":1} both become {"a":2,"b":1} and
     * pass; a mismatch throws `IOException` rather than returning the decoded value.
     */
    static <T> T decode(JsonObject source, Class<T> type) throws IOException {
        T decoded = JSON.fromJson(source, type);
        // A round trip that changes the content means unknown or lossy fields.
        if (!semantic(source).equals(semantic(encode(decoded)))) {
            throw new IOException("Invalid lobby definition fields");
        }
        return decoded;
    }

    static JsonObject encode(Object value) {
        return JSON.toJsonTree(value).getAsJsonObject();
    }

    static String semantic(JsonElement value) {
        return ordered(value).toString();
    }

    private static JsonElement ordered(JsonElement value) {
        if (value instanceof JsonObject object) {
            JsonObject sorted = new JsonObject();
            object.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sorted.add(entry.getKey(), ordered(entry.getValue())));
            return sorted;
        }
        if (value instanceof JsonArray array) {
            // Arrays keep their element order because position matters; only the elements
            // themselves are normalised.
            var ordered = new JsonArray(array.size());
            array.forEach(entry -> ordered.add(ordered(entry)));
            return ordered;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            // Numbers go through `BigDecimal`, so 2.50 and 2.5 both become 2.5 and compare equal.
            return new JsonPrimitive(primitive.getAsBigDecimal().stripTrailingZeros());
        }
        return value;
    }
}
