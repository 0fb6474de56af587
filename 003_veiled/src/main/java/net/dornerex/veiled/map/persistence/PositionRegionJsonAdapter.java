/*
 * Reads and writes a position region as one flat JSON object: the anchor's coordinates and angles
 * next to radius and verticalTolerance. The nested target is not written as its own object.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.model.position.PositionTarget;

public final class PositionRegionJsonAdapter implements JsonSerializer<PositionRegion>, JsonDeserializer<PositionRegion> {
    @Override
    public JsonElement serialize(PositionRegion source, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("x", source.x());
        object.addProperty("y", source.y());
        object.addProperty("z", source.z());
        object.addProperty("yaw", source.yaw());
        object.addProperty("pitch", source.pitch());
        object.addProperty("radius", source.radius());
        // The tolerance comes from the nested target but is written at the top level, beside
        // radius.
        object.addProperty("verticalTolerance", source.target().verticalTolerance());
        return object;
    }

    @Override
    public PositionRegion deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // The anchor is read from the same flat object that also holds radius and
        // verticalTolerance.
        PositionAnchor anchor = context.deserialize(json, PositionAnchor.class);
        // radius is required; get returns null when it is absent, so getAsDouble then throws. A
        // missing verticalTolerance defaults to 2.0.
        return new PositionRegion(new PositionTarget(anchor,
                object.get("radius").getAsDouble(),
                object.has("verticalTolerance") ? object.get("verticalTolerance").getAsDouble() : 2.0));
    }
}
