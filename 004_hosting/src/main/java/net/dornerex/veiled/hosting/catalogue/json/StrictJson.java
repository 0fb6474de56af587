/*
 * Turns a file or bytes into a Gson tree while refusing input a plain parse would take: invalid
 * UTF-8, lenient syntax, trailing content, repeated or over-long keys, deep nesting and very long
 * numbers. read caps the size, parse requires an object, and parseDocument drives the recursive
 * readValue with a shared value counter. decode maps a JsonObject onto a record type only after
 * checkShape has walked the record's components and matched each field's JSON kind. integer is the
 * exact whole-number reader used here and by the other catalogue decoders.
 */
package net.dornerex.veiled.hosting.catalogue.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackageManifestV1;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifestV2;
import net.dornerex.veiled.hosting.catalogue.release.MapReleaseV1;
import net.dornerex.veiled.hosting.catalogue.release.MapReleaseV2;

public final class StrictJson {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StrictJson() {
    }

    public static JsonObject read(final Path path, final int limit) throws IOException {
        // The size check rejects large files early, but the file can change afterwards, so the
        // read below takes at most limit + 1 bytes and checks again; with limit 131072, reading
        // 131073 bytes proves the file is too big.
        if (Files.size(path) > limit) {
            throw new IOException("JSON size limit");
        }
        try (final InputStream input = Files.newInputStream(path)) {
            // Math.addExact throws ArithmeticException rather than wrapping when limit is
            // Integer.MAX_VALUE.
            final byte[] bytes = input.readNBytes(Math.addExact(limit, 1));
            if (bytes.length > limit) {
                throw new IOException("JSON size limit");
            }
            return parse(bytes);
        }
    }

    public static JsonObject parse(final byte[] bytes) throws IOException {
        final JsonElement element = parseDocument(bytes);
        if (!element.isJsonObject()) {
            throw new IOException("Expected JSON object");
        }
        return element.getAsJsonObject();
    }

    public static JsonElement parseDocument(final byte[] bytes) throws IOException {
        // REPORT makes the decoder throw CharacterCodingException, an IOException, on malformed
        // bytes instead of substituting replacement characters.
        final String source = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        try (final JsonReader reader = new JsonReader(new StringReader(source))) {
            reader.setStrictness(Strictness.STRICT);
            // The one-element array is a counter shared by every recursive call, so the limit
            // applies to the whole document rather than to one branch.
            final JsonElement element = readValue(reader, 0, new int[]{0});
            // A second top-level value or trailing text is rejected here, by this check or by the
            // strict reader itself.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Expected one JSON document");
            }
            return element;
        } catch (final IllegalStateException | NumberFormatException exception) {
            throw new IOException("Malformed JSON", exception);
        }
    }

    /**
     * depth is the nesting level of this value, with the top value at 0; fields counts every value
     * read so far in the document.
     */
    private static JsonElement readValue(final JsonReader reader, final int depth, final int[] fields) throws IOException {
        // Depths 0 to 64 are accepted, so 65 nested levels fit; the counter rises only when the
        // depth test passes, and the 1,000,001st value fails.
        if (depth > 64 || ++fields[0] > 1_000_000) {
            throw new IOException("JSON structure limit");
        }
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                final JsonObject object = new JsonObject();
                while (reader.hasNext()) {
                    final String name = reader.nextName();
                    // The length is in UTF-16 units; a key repeated within the same object is
                    // rejected instead of overwriting the earlier value.
                    if (name.length() > 512 || object.has(name)) {
                        throw new IOException("Duplicate or excessive JSON key");
                    }
                    object.add(name, readValue(reader, depth + 1, fields));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                final JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    array.add(readValue(reader, depth + 1, fields));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            case NUMBER -> {
                // nextString returns the number's literal text, which is length-checked before
                // re-parsing so the stored primitive is a number and isNumber stays true for
                // integer and checkShape.
                final String text = reader.nextString();
                if (text.length() > 128) {
                    throw new IOException("Excessive JSON number");
                }
                yield JsonParser.parseString(text);
            }
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            // Reached for tokens that cannot start a value, such as END_DOCUMENT.
            default -> throw new IOException("Unexpected JSON token");
        };
    }

    /**
     * Accepts any JSON number whose exact value is a whole number in long range: 7, 7.0 and 7e0
     * all give 7.
     */
    public static long integer(final JsonObject object, final String field) throws IOException {
        final JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Invalid integer: " + field);
        }
        try {
            // longValueExact throws for 7.5 or for 1e19, which exceeds Long.MAX_VALUE, and both
            // become IOException naming the field.
            return element.getAsBigDecimal().longValueExact();
        } catch (final ArithmeticException exception) {
            throw new IOException("Invalid integer: " + field, exception);
        }
    }

    /**
     * The shape check runs before Gson so that Gson's own conversions never see a field of the
     * wrong kind; the null check covers Gson returning null.
     */
    public static <T> T decode(final JsonObject json, final Class<T> type) throws IOException {
        try {
            checkShape(json, type);
            final T value = GSON.fromJson(json, type);
            if (value == null) {
                throw new IOException("Missing JSON object");
            }
            return value;
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid " + type.getSimpleName(), exception);
        }
    }

    /**
     * Recurses through nested records and lists of records; every component must be present and
     * non-null unless optional, must have the JSON kind its Java type needs, and no other keys may
     * appear.
     */
    private static void checkShape(final JsonObject json, final Class<?> type) throws IOException {
        if (!type.isRecord()) {
            throw new IOException("Expected record contract");
        }
        final Set<String> accepted = new HashSet<>();
        for (final RecordComponent component : type.getRecordComponents()) {
            accepted.add(component.getName());
            final JsonElement element = json.get(component.getName());
            // && binds tighter than ||, so "preview" may be absent on all four versioned types
            // while "panorama" may be absent only on the two V2 types.
            final boolean optional = (type == MapReleaseV1.class || type == PackageManifestV1.class || type == MapReleaseV2.class || type == PackageManifestV2.class)
                    && component.getName().equals("preview") || (type == MapReleaseV2.class || type == PackageManifestV2.class)
                    && component.getName().equals("panorama");
            // An absent key and an explicit JSON null are treated alike, and an optional field
            // that is absent skips all kind checks.
            if (element == null || element.isJsonNull()) {
                if (!optional) {
                    throw new IOException("Missing field: " + component.getName());
                }
                continue;
            }
            final Class<?> field = component.getType();
            if (field == int.class || field == long.class) {
                // integer already bounds the value to long, so int components need a second range
                // check; 3000000000 fits a long but fails here.
                final long value = integer(json, component.getName());
                if (field == int.class && (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)) {
                    throw new IOException("Integer overflow");
                }
            } else if (field == float.class) {
                // getAsFloat turns a number beyond float range, such as 1e39, into infinity, which
                // the finite test rejects.
                if (!element.isJsonPrimitive()
                        || !element.getAsJsonPrimitive().isNumber()
                        || !Float.isFinite(element.getAsFloat())) {
                    throw new IOException("Expected finite number");
                }
            } else if (field == String.class) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    throw new IOException("Expected text");
                }
            } else if (field == UUID.class) {
                // UUID.fromString accepts non-canonical text such as uppercase hex, so requiring
                // the round-trip text to match admits only the lowercase 36-character form.
                if (!element.isJsonPrimitive()
                        || !element.getAsJsonPrimitive().isString()
                        || !UUID.fromString(element.getAsString()).toString().equals(element.getAsString())) {
                    throw new IOException("Expected canonical UUID");
                }
            } else if (field.isRecord()) {
                if (!element.isJsonObject()) {
                    throw new IOException("Expected object");
                }
                checkShape(element.getAsJsonObject(), field);
            } else if (field == List.class) {
                if (!element.isJsonArray()) {
                    throw new IOException("Expected array");
                }
                // The element class comes from the component's generic type and must be a plain
                // class; a wildcard or nested generic would throw ClassCastException, which decode
                // wraps.
                final Class<?> item = (Class<?>) ((ParameterizedType) component.getGenericType()).getActualTypeArguments()[0];
                for (final JsonElement value : element.getAsJsonArray()) {
                    // Record members must be objects and are checked recursively; any other
                    // member, including a non-object in a record list, passes only when the list
                    // holds String and the member is a JSON string.
                    if (item.isRecord() && value.isJsonObject()) {
                        checkShape(value.getAsJsonObject(), item);
                    } else if (item != String.class || !value.isJsonPrimitive()
                            || !value.getAsJsonPrimitive().isString()) {
                        throw new IOException("Invalid array member");
                    }
                }
            } else {
                // Any other component type, such as boolean or double, fails, so records holding
                // those cannot go through decode.
                throw new IOException("Unsupported contract field");
            }
        }
        // accepted holds every component name, so an optional key with a null value passes, while
        // any key the record lacks fails.
        if (!accepted.containsAll(json.keySet())) {
            throw new IOException("Unknown JSON field");
        }
    }
}
