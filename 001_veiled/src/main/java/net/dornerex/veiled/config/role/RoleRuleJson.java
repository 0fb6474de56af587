package net.dornerex.veiled.config.role;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the flat JSON object of setting id to raw string shared by RoleRuleConfig and RoleRuleOverrides. */
final class RoleRuleJson {
    private RoleRuleJson() {}

    static Map<String, String> read(JsonReader in) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        in.beginObject();
        while (in.hasNext()) {
            String key = in.nextName();
            // A JSON null is skipped, leaving the key absent, so the standard value applies.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            // JSON numbers are read as their text. For a duplicate key, the last value wins.
            values.put(key, in.nextString());
        }
        in.endObject();
        return values;
    }
}
