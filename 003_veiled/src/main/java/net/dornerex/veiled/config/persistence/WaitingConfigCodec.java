/*
 * Encodes the current versioned waiting configuration document and decodes it strictly, and
 * provides the JSON field helpers that the legacy decoder also uses. decode parses through
 * StrictJson, then checks the schema, the exact key sets of the document and its config, and the
 * types of the nested roster and override fields. Only after that does Gson bind the config and
 * the record constructor enforce the remaining rules. Every rejection is an IOException, and
 * runtime errors from binding or construction are wrapped the same way.
 */
package net.dornerex.veiled.config.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.json.ExactIntegers;
import net.dornerex.veiled.config.json.ShopPricePolicyJson;
import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;

final class WaitingConfigCodec {
    /**
     * One mebibyte. The legacy decoder passes this as its read limit.
     */
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * Encoding, decoding and the legacy path share this instance so that integer and price-policy
     * handling agree. serializeNulls writes null record components as explicit keys, which the
     * exact key-set check in decode requires.
     */
    static final Gson GSON = ShopPricePolicyJson.configure(ExactIntegers.configure(new GsonBuilder()))
            .serializeNulls().setPrettyPrinting().create();
    /**
     * These sets are compared with equals, so a document must have exactly these keys, with none
     * missing and none extra.
     */
    private static final Set<String> DOCUMENT_FIELDS = Set.of("schema", "commitId", "revision", "config", "operationId", "operationDigest");
    private static final Set<String> CONFIG_FIELDS = Set.of("mapId", "roster", "gameOverrides");

    private WaitingConfigCodec() {}

    static byte[] encode(WaitingConfigurationDocument document) {
        return GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
    }

    static WaitingConfigurationDocument decode(byte[] bytes) throws IOException {
        return decode(StrictJson.parse(bytes));
    }

    static WaitingConfigurationDocument decode(JsonObject json) throws IOException {
        // The schema is checked before the key set, so a document from another version is reported
        // as unsupported rather than as having bad fields.
        long schema = StrictJson.integer(json, "schema");
        if (schema != WaitingConfigurationDocument.CURRENT_SCHEMA)
            throw new IOException("Unsupported waiting configuration schema " + schema);
        if (!json.keySet().equals(DOCUMENT_FIELDS))
            throw new IOException("Invalid waiting configuration document fields");
        JsonObject config = object(json, "config");
        if (!config.keySet().equals(CONFIG_FIELDS))
            throw new IOException("Invalid waiting configuration fields");
        // These return values are discarded. The calls only enforce presence and type, so a
        // missing or wrongly typed field fails with an IOException that names it.
        nullableString(config, "mapId");
        JsonObject roster = object(config, "roster");
        nullableString(roster, "sourcePresetId");
        // The value must be a real JSON boolean. Null, or a string such as "true", is rejected.
        JsonElement automatic = roster.get("automaticallyAdapt");
        if (automatic == null || !automatic.isJsonPrimitive() || !automatic.getAsJsonPrimitive().isBoolean())
            throw new IOException("Expected boolean for automaticallyAdapt");
        JsonObject configuration = object(roster, "configuration");
        JsonObject counts = object(configuration, "publicCounts");
        // Each count must be present and accepted by StrictJson.integer. Its range is not checked
        // here.
        for (String field : Set.of("villagers", "burdeners", "accomplices", "instigators", "neutrals"))
            StrictJson.integer(counts, field);
        JsonElement roles = configuration.get("possibleRoleIds");
        if (roles == null || !roles.isJsonArray())
            throw new IOException("Expected array of possible role IDs");
        // Each element must be a JSON string, and an empty array passes.
        for (JsonElement role : roles.getAsJsonArray())
            if (!isString(role)) throw new IOException("Expected string role ID");
        // Here gameOverrides must be an object, whereas the legacy decoder tolerates null.
        validateLocatorBarMode(object(config, "gameOverrides"));
        try {
            // The cast cannot lose data because schema already equals CURRENT_SCHEMA. A null
            // commitId, a malformed UUID or a half-present operation pair throws inside this try,
            // and the catch converts it to IOException.
            return new WaitingConfigurationDocument((int) schema, uuid(json, "commitId"),
                    StrictJson.integer(json, "revision"), GSON.fromJson(config, WaitingConfig.class),
                    uuid(json, "operationId"), nullableString(json, "operationDigest"));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid waiting configuration", invalid);
        }
    }

    static void validateLocatorBarMode(JsonObject config) throws IOException {
        // An absent key or a null value is accepted. A string must exactly match a LocatorBarMode
        // constant name, and a different letter case fails because valueOf is case-sensitive.
        if (!config.has("locatorBarMode")) return;
        String mode = nullableString(config, "locatorBarMode");
        if (mode == null) return;
        try { LocatorBarMode.valueOf(mode); } catch (IllegalArgumentException invalid) {
            throw new IOException("Unknown locator bar mode", invalid);
        }
    }

    static JsonObject object(JsonObject json, String name) throws IOException {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonObject()) throw new IOException("Expected object for " + name);
        return value.getAsJsonObject();
    }

    /**
     * A missing key is an error while an explicit JSON null returns null, so callers can require a
     * key and still allow it to be null.
     */
    static String nullableString(JsonObject json, String name) throws IOException {
        JsonElement value = json.get(name);
        if (value == null) throw new IOException("Missing " + name);
        if (value.isJsonNull()) return null;
        if (!isString(value)) throw new IOException("Expected string for " + name);
        return value.getAsString();
    }

    private static boolean isString(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    private static UUID uuid(JsonObject json, String name) throws IOException {
        String text = nullableString(json, name);
        if (text == null) return null;
        // Malformed text throws IllegalArgumentException here. Well-formed text in uppercase hex
        // parses, but toString prints lowercase, so the equality check below rejects it.
        UUID value = UUID.fromString(text);
        // Reject non-canonical spellings that UUID.fromString would still accept
        if (!value.toString().equals(text)) throw new IOException("Expected canonical UUID for " + name);
        return value;
    }
}
