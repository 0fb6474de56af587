// Stand-in for what Brigadier's number argument types share (no registry serves it); written from this mod's callers.
package com.mojang.brigadier.arguments;

import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number within inclusive bounds; the subclass reads it. */
abstract class NumberArgumentType<T extends Number> implements ArgumentType<T> {
    private final String factory;
    private final T minimum;
    private final T maximum;
    private final List<String> examples;

    NumberArgumentType(String factory, T minimum, T maximum, String... examples) {
        this.factory = factory;
        this.minimum = minimum;
        this.maximum = maximum;
        this.examples = List.of(examples);
    }

    abstract T read(StringReader reader) throws CommandSyntaxException;

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        T result = read(reader);
        String kind = result.getClass().getSimpleName();
        if (below(result, minimum)) {
            reader.setCursor(start);
            throw BuiltInExceptions.TOO_LOW.createWithContext(reader, kind, minimum, result);
        }
        if (below(maximum, result)) {
            reader.setCursor(start);
            throw BuiltInExceptions.TOO_HIGH.createWithContext(reader, kind, maximum, result);
        }
        return result;
    }

    /** Compares as the primitives do (so -0.0 is not below 0.0). */
    private static boolean below(Number a, Number b) {
        return a instanceof Double || a instanceof Float ? a.doubleValue() < b.doubleValue() : a.longValue() < b.longValue();
    }

    @Override
    public String toString() {
        return factory + "(" + minimum + ", " + maximum + ")";
    }
}
