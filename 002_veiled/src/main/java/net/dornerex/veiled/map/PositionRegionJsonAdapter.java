/*
 * Converts PositionRegion to and from a flat JSON object with keys x, y, z, yaw, pitch, radius and
 * verticalTolerance.
 */
package net.dornerex.veiled.map;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class PositionRegionJsonAdapter implements JsonSerializer<PositionRegion>,
        JsonDeserializer<PositionRegion> {
    @Override
    public JsonElement serialize(PositionRegion region, Type type,
            JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("x", region.x());
        json.addProperty("y", region.y());
        json.addProperty("z", region.z());
        json.addProperty("yaw", region.yaw());
        json.addProperty("pitch", region.pitch());
        json.addProperty("radius", region.radius());
        json.addProperty("verticalTolerance", region.target().verticalTolerance());
        return json;
    }

    @Override
    public PositionRegion deserialize(JsonElement value, Type type,
            JsonDeserializationContext context) {
        JsonObject json = value.getAsJsonObject();
        // The whole flat object is handed to the context for PositionAnchor, so the anchor is
        // built from the same top-level keys that serialize writes.
        PositionAnchor anchor = context.deserialize(value, PositionAnchor.class);
        // Radius is required, and a missing key fails on the null element. An absent
        // verticalTolerance falls back to 2.0. A non-positive or non-finite value is rejected by
        // PositionTarget.
        return new PositionRegion(new PositionTarget(
                anchor,
                json.get("radius").getAsDouble(),
                json.has("verticalTolerance")
                        ? json.get("verticalTolerance").getAsDouble()
                        : 2.0));
    }
}
