/*
 * Builds the Gson instances used for map data. `geometryV1` starts from a builder with
 * exact-integer handling. It registers adapters for position regions, map elements, panorama
 * references, play areas, pixel tiles, points and hotspot actions. `create` layers the shop price
 * policy setup and pretty printing on top of that builder. Panorama references and points get
 * deserializers only, so Gson writes them with its default reflective serialization.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import net.dornerex.veiled.config.json.ExactIntegers;
import net.dornerex.veiled.config.json.ShopPricePolicyJson;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.raster.PixelTile;
import net.dornerex.veiled.map.cartography.serialization.MapElementAdapter;
import net.dornerex.veiled.map.cartography.serialization.MapHotspotActionAdapter;
import net.dornerex.veiled.map.cartography.serialization.PixelTileAdapter;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.position.PositionRegion;

public final class MapJson {
    private MapJson() {}

    public static Gson create() {
        // The geometry adapters are registered first, and the price policy setup is added onto
        // that same builder.
        return ShopPricePolicyJson.configure(geometryV1()).setPrettyPrinting().create();
    }

    /**
     * Returns a builder with the map geometry adapters registered.
     */
    public static GsonBuilder geometryV1() {
        return ExactIntegers.configure(new GsonBuilder())
            .registerTypeAdapter(PositionRegion.class, new PositionRegionJsonAdapter())
            .registerTypeAdapter(MapElement.class, new MapElementAdapter())
            .registerTypeAdapter(MapPanoramaRef.class, (JsonDeserializer<MapPanoramaRef>) (json, type, context) -> {
                // The strict decoder's failures, and Gson's IllegalStateException when the JSON is
                // not an object, are turned into JsonParseException. Callers then handle a single
                // exception type.
                try {
                    return StrictJson.decode(json.getAsJsonObject(), MapPanoramaRef.class);
                } catch (IOException | IllegalStateException invalid) {
                    throw new JsonParseException("Invalid panorama reference", invalid);
                }
            })
            .registerTypeAdapter(PlayArea.class, new PlayAreaAdapter())
            .registerTypeAdapter(PixelTile.class, new PixelTileAdapter())
            .registerTypeAdapter(MapPoint.class, (JsonDeserializer<MapPoint>) (json, type, context) -> {
                // Unlike the panorama case, a non-object here escapes as Gson's
                // IllegalStateException, because there is no catch around it.
                JsonObject object = json.getAsJsonObject();
                // Both coordinates must be JSON numbers. A quoted `"1"` is rejected even though
                // `getAsDouble` would parse it.
                if (!object.has("x") || !object.has("y") ||
                    !object.get("x").isJsonPrimitive() || !object.get("y").isJsonPrimitive() ||
                    !object.getAsJsonPrimitive("x").isNumber() || !object.getAsJsonPrimitive("y").isNumber()) {
                    throw new JsonParseException("Missing point coordinates");
                }
                MapPoint point = new MapPoint(object.get("x").getAsDouble(), object.get("y").getAsDouble());
                // A literal such as `1e400` is a valid JSON number but reads as Infinity, so it is
                // rejected here.
                if (!Double.isFinite(point.x()) || !Double.isFinite(point.y())) {
                    throw new JsonParseException("Invalid point coordinates");
                }
                return point;
            })
            .registerTypeAdapter(MapHotspotAction.class, new MapHotspotActionAdapter());
    }
}
