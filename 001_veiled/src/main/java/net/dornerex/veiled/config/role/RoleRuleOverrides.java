/*
 * Immutable map from setting id to raw override text, read and written as a flat JSON object of
 * strings, like RoleRuleConfig.
 */
package net.dornerex.veiled.config.role;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

@JsonAdapter(RoleRuleOverrides.Adapter.class)
public record RoleRuleOverrides(Map<String, String> values) {
    public RoleRuleOverrides {
        // The copy rejects null keys and values and cannot be changed afterwards.
        values = Map.copyOf(values);
    }

    public static RoleRuleOverrides empty() {
        return new RoleRuleOverrides(Map.of());
    }

    public String raw(String id) {
        // Null when there is no override for the id.
        return values.get(id);
    }

    public static final class Adapter extends TypeAdapter<RoleRuleOverrides> {
        @Override
        public void write(JsonWriter out, RoleRuleOverrides value) throws IOException {
            out.beginObject();
            for (Map.Entry<String, String> entry : value.values().entrySet()) {
                out.name(entry.getKey()).value(entry.getValue());
            }
            out.endObject();
        }

        @Override
        public RoleRuleOverrides read(JsonReader in) throws IOException {
            // Parses through the same RoleRuleJson.read as RoleRuleConfig.
            return new RoleRuleOverrides(RoleRuleJson.read(in));
        }
    }
}
