/*
 * Writes a ShopPricePolicy as its concrete subtype's fields plus a type tag. It reads one back by
 * choosing Fixed or DailyRange from that tag or, when the tag is absent, from whether the object
 * has an amount or a base field. configure registers the writer lambda and decode as the reader
 * for the ShopPricePolicy type.
 */
package net.dornerex.veiled.config.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dornerex.veiled.game.items.economy.ShopPricePolicy;

/**
 * Gson mapping for ShopPricePolicy.
 *
 * <p>Each encoding is stamped with a {@code type} discriminator. Decoding accepts that tagged
 * form and also untagged objects, which are recognised by their fields.
 */
public final class ShopPricePolicyJson {
    private ShopPricePolicyJson() {
    }

    public static GsonBuilder configure(GsonBuilder builder) {
        return builder
                .registerTypeAdapter(ShopPricePolicy.class, (JsonSerializer<ShopPricePolicy>) (source, type, context) -> {
                    // Serializing under the concrete class instead of ShopPricePolicy keeps this
                    // serializer, registered for that exact type, from being called again on the
                    // same value.
                    JsonObject object = context.serialize(source, source.getClass()).getAsJsonObject();
                    // Any policy that is not Fixed is tagged daily_range.
                    object.addProperty("type", source instanceof ShopPricePolicy.Fixed ? "fixed" : "daily_range");
                    return object;
                })
                .registerTypeAdapter(ShopPricePolicy.class, (JsonDeserializer<ShopPricePolicy>) ShopPricePolicyJson::decode);
    }

    public static ShopPricePolicy decode(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // An untagged object that has both amount and base is read as Fixed, because this check
        // runs first.
        if (!object.has("type") && object.has("amount")) {
            return context.deserialize(object, ShopPricePolicy.Fixed.class);
        }
        if (!object.has("type") && object.has("base")) {
            return context.deserialize(object, ShopPricePolicy.DailyRange.class);
        }
        // An array or object under type is rejected here. A number tag passes and is read as text,
        // so 5 becomes "5" and falls to the unknown-policy case.
        if (!object.has("type") || !object.get("type").isJsonPrimitive()) {
            throw new JsonParseException("Missing shop price policy type");
        }
        return switch (object.get("type").getAsString()) {
            case "fixed" -> context.deserialize(object, ShopPricePolicy.Fixed.class);
            case "daily_range" -> context.deserialize(object, ShopPricePolicy.DailyRange.class);
            default -> throw new JsonParseException("Unknown shop price policy");
        };
    }
}
