/*
 * Converts map elements to and from JSON objects that carry a "type" discriminator, with Gson's
 * context doing the field-level work for the concrete class. Reading checks the discriminator, the
 * required fields and CartographyValidator before returning an element, and reports any failure as
 * a JsonParseException.
 */
package net.dornerex.veiled.map.cartography.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;

public final class MapElementAdapter implements JsonSerializer<MapElement>, JsonDeserializer<MapElement> {
    @Override
    public JsonElement serialize(MapElement element, Type type, JsonSerializationContext context) {
        JsonObject json = context.serialize(element, element.getClass()).getAsJsonObject();
        // The switch has no default, so a new MapElement subtype stops compilation until it is
        // given a type name here.
        switch (element) {
            case MapElement.Label ignored -> json.addProperty("type", "label");
        }
        return json;
    }

    @Override
    public MapElement deserialize(JsonElement value, Type type, JsonDeserializationContext context) {
        try {
            JsonObject json = value.getAsJsonObject();
            String kind = json.get("type").getAsString();
            switch (kind) {
                case "label" -> {
                    for (String name: new String[] {"id", "position", "text", "color"}) {
                        // A field that is present but set to JSON null counts as missing.
                        if (!(json.has(name) && !json.get(name).isJsonNull())) {
                            throw new JsonParseException("Missing drawing field: " + name);
                        }
                    }
                    MapElement element = context.deserialize(json, MapElement.Label.class);
                    CartographyValidator.requireValidElement(element);
                    return element;
                }
                default -> throw new JsonParseException("Unknown drawing type: " + kind);
            }
        } catch (RuntimeException failure) {
            throw new JsonParseException("Invalid drawing element", failure);
        }
    }
}
