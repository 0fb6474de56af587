/*
 * Immutable map from setting id to raw text, which a Gson adapter writes as a flat JSON object of
 * strings. Each setting parses its own entry.
 */
package net.dornerex.veiled.config.role;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonAdapter(RoleRuleConfig.Adapter.class)
public record RoleRuleConfig(Map<String, String> values) {
    public RoleRuleConfig {
        // Map.copyOf rejects nulls, so with(id, null) throws here.
        values = Map.copyOf(values);
    }

    public static RoleRuleConfig empty() {
        return new RoleRuleConfig(Map.of());
    }

    public String raw(String id) {
        // Null for a missing id; RoleRuleSetting.configuredValue treats that as the standard
        // value.
        return values.get(id);
    }

    public RoleRuleConfig with(String id, String value) {
        // Returns a new config with the entry added or replaced; the receiver is unchanged.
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
            // Reading goes through RoleRuleJson.read.
            return new RoleRuleConfig(RoleRuleJson.read(in));
        }
    }
}
