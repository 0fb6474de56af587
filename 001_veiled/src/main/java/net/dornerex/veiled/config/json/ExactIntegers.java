/*
 * Registers Gson adapters for int, Integer, long and Long that accept only JSON number tokens
 * whose exact decimal value is a whole number in range for the target type, and fail the parse for
 * anything else. configure installs one shared adapter per width for both the primitive and the
 * boxed class. adapter builds each one around a function that turns the literal token text into
 * the number.
 */
package net.dornerex.veiled.config.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.function.Function;

/** Rejects JSON integers that are fractional or too large for their Java field. */
public final class ExactIntegers {
    private ExactIntegers() {
    }

    public static GsonBuilder configure(GsonBuilder builder) {
        // BigDecimal keeps the literal as written, so "3.0" and "3e2" read as 3 and 300. For "2.5"
        // or 9223372036854775808, longValueExact throws ArithmeticException.
        TypeAdapter<Long> longs = adapter(value -> new BigDecimal(value).longValueExact());
        TypeAdapter<Integer> ints = adapter(value -> new BigDecimal(value).intValueExact());
        return builder.registerTypeAdapter(long.class, longs).registerTypeAdapter(Long.class, longs)
                      .registerTypeAdapter(int.class, ints).registerTypeAdapter(Integer.class, ints);
    }

    private static <N extends Number> TypeAdapter<N> adapter(Function<String, N> parse) {
        // nullSafe wraps the adapter so JSON null reads as null and a null value writes as null,
        // before read or write is reached.
        return new TypeAdapter<N>() {
            @Override
            public void write(JsonWriter out, N value) throws IOException {
                out.value(value);
            }

            @Override
            public N read(JsonReader in) throws IOException {
                // Only number tokens are accepted; the literal text is kept so the exactness
                // check sees the value without any prior rounding.
                if (in.peek() != JsonToken.NUMBER) {
                    // A quoted numeric string such as "5" also lands here, because its token is
                    // STRING, not NUMBER.
                    throw new JsonParseException("Expected an integer at " + in.getPath());
                }
                String text = in.nextString();
                try {
                    return parse.apply(text);
                } catch (ArithmeticException | NumberFormatException exception) {
                    // Turns both failures into a JsonParseException that carries the reader's
                    // path, so the message points at the offending field.
                    throw new JsonParseException(
                            "Integer is fractional or out of range at " + in.getPath(), exception);
                }
            }
        }.nullSafe();
    }
}
