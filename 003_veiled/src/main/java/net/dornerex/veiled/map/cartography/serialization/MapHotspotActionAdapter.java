/*
 * Writes hotspot actions as JSON objects tagged "type": "open_page". Reads them back only when the
 * tag, a pageId key and a non-null focus are present and CartographyValidator accepts the page id
 * and focus point. Every failure during reading surfaces as a JsonParseException that wraps the
 * cause.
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

import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;

public final class MapHotspotActionAdapter implements JsonSerializer<MapHotspotAction>,
    JsonDeserializer<MapHotspotAction> {
    @Override
    public JsonElement serialize(MapHotspotAction action, Type type, JsonSerializationContext context) {
        JsonObject json = context.serialize(action, action.getClass()).getAsJsonObject();
        // There is no default branch, so each new MapHotspotAction subtype must get a tag here
        // before the code compiles.
        switch (action) {
            case MapHotspotAction.OpenPage ignored -> json.addProperty("type", "open_page");
        }
        return json;
    }

    @Override
    public MapHotspotAction deserialize(JsonElement value, Type type, JsonDeserializationContext context) {
        try {
            JsonObject json = value.getAsJsonObject();
            // pageId is only checked for presence here; a JSON null value is left to validId after
            // deserialization.
            if (!"open_page".equals(json.get("type").getAsString())
                || !json.has("pageId") || !json.has("focus") || json.get("focus").isJsonNull()) {
                throw new JsonParseException("Invalid page action");
            }
            MapHotspotAction.OpenPage action = context.deserialize(json, MapHotspotAction.OpenPage.class);
            if (!CartographyValidator.validId(action.pageId()) || !CartographyValidator.validPoint(action.focus())) {
                throw new JsonParseException("Invalid page action fields");
            }
            return action;
        } catch (RuntimeException failure) {
            throw new JsonParseException("Invalid hotspot action", failure);
        }
    }
}
