/*
 * Encodes a pixel tile as a JSON object with its tile coordinates and its pixel bytes in standard
 * Base64, and decodes the same shape back into a PixelTile. Oversized, malformed or incomplete
 * input is reported as a JsonParseException.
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
import java.util.Base64;

import net.dornerex.veiled.map.cartography.raster.PixelTile;

public final class PixelTileAdapter implements JsonSerializer<PixelTile>, JsonDeserializer<PixelTile> {
    @Override
    public JsonElement serialize(PixelTile tile, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("tileX", tile.tileX());
        json.addProperty("tileY", tile.tileY());
        json.addProperty("pixels", Base64.getEncoder().encodeToString(tile.pixels()));
        return json;
    }

    @Override
    public PixelTile deserialize(JsonElement value, Type type, JsonDeserializationContext context) {
        try {
            JsonObject json = value.getAsJsonObject();
            String encoded = json.get("pixels").getAsString();
            // The length is checked before decoding, so at most 8192 characters, or 6144 bytes,
            // are ever decoded.
            if (encoded.length() > 8192) {
                throw new JsonParseException("Tile too large");
            }
            return new PixelTile(
                json.get("tileX").getAsInt(),
                json.get("tileY").getAsInt(),
                Base64.getDecoder().decode(encoded)
            );
        } catch (RuntimeException failure) {
            // Missing fields, bad Base64 and any runtime exception from the PixelTile constructor
            // all arrive here.
            throw new JsonParseException("Invalid pixel tile", failure);
        }
    }
}
