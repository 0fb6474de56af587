/*
 * Reads and writes the three play area shapes as one JSON object with a "shape" string naming the
 * concrete type. Objects with no "shape" are read as circles.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;

final class PlayAreaAdapter implements JsonSerializer<PlayArea>, JsonDeserializer<PlayArea> {
    @Override
    public JsonElement serialize(PlayArea source, Type type, JsonSerializationContext context) {
        // Serializes with the runtime class so the concrete shape's fields are written, then adds
        // the shape name to that object.
        JsonObject object = context.serialize(source, source.getClass()).getAsJsonObject();
        // This switch has no default, so it compiles only while PlayArea is sealed to exactly
        // these three types; a new shape must be added here.
        String shape = switch (source) {
            case CircularPlayArea ignored -> "circle";
            case RectangleArea ignored -> "rectangle";
            case PolygonArea ignored -> "polygon";
        };
        object.addProperty("shape", shape);
        return object;
    }

    @Override
    public PlayArea deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // A missing "shape" reads as "circle"; an unknown value throws below.
        String shape = object.has("shape") ? object.get("shape").getAsString() : "circle";
        return switch (shape) {
            case "circle" -> context.deserialize(json, CircularPlayArea.class);
            case "rectangle" -> context.deserialize(json, RectangleArea.class);
            case "polygon" -> context.deserialize(json, PolygonArea.class);
            default -> throw new JsonParseException("Unknown play area shape");
        };
    }
}
