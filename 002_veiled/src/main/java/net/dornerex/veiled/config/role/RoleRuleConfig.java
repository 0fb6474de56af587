/*
 * Holds raw setting values as an unmodifiable map from setting id to text, and reads and writes
 * them through Gson as one flat JSON object of strings. Updates go through with(), which copies
 * into a new config instead of changing this one. The reader drops keys whose value is JSON null,
 * so such a setting reads as absent and RoleRuleSetting falls back to its standard value.
 */
package net.dornerex.veiled.config.role;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonAdapter(RoleRuleConfig.Adapter.class)
public record RoleRuleConfig(Map<String, String> values) {
    public RoleRuleConfig {
        // Map.copyOf throws on a null key or value, so null entries must never reach this
        // constructor; the reader skips them for that reason.
        values = Map.copyOf(values);
    }

    public static RoleRuleConfig empty() {
        return new RoleRuleConfig(Map.of());
    }

    public String raw(String id) {
        return values.get(id);
    }

    public RoleRuleConfig with(String id, String value) {
        LinkedHashMap<String, String> updated = new LinkedHashMap<>(values);
        updated.put(id, value);
        return new RoleRuleConfig(updated);
    }

    public static final class Adapter extends TypeAdapter<RoleRuleConfig> {
        @Override
        public void write(JsonWriter out, RoleRuleConfig value) throws IOException {
            out.beginObject();
            for (Map.Entry<String, String> entry : value.values().entrySet()) {
                out.name(entry.getKey()).value(entry.getValue());
            }
            out.endObject();
        }

        @Override
        public RoleRuleConfig read(JsonReader in) throws IOException {
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    continue;
                }
                // A repeated key overwrites the earlier value, so the last one wins.
                values.put(key, in.nextString());
            }
            in.endObject();
            return new RoleRuleConfig(values);
        }
    }
}
