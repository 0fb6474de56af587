// Stand-in for Brigadier's float argument type (no registry serves it); written from this mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A float within inclusive bounds. */
public class FloatArgumentType extends NumberArgumentType<Float> {
    private FloatArgumentType(float minimum, float maximum) {
        // The inherited toString gives floatArg(min, max); Brigadier's gives float(), float(min)
        // or float(min, max).
        super("floatArg", minimum, maximum, "0", "1.2", ".5", "-1", "-.5", "-1234.56");
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    Float read(StringReader reader) throws CommandSyntaxException {
        return reader.readFloat();
    }
}
