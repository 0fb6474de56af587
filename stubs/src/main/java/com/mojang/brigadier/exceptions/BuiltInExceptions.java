// Stand-in for Brigadier's built-in parse errors (no registry serves it); written from this mod's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;

/** The errors the reader, the argument types and the dispatcher raise themselves. */
public final class BuiltInExceptions {
    public static final Kind EXPECTED = new Kind("Expected %s");
    public static final Kind INVALID = new Kind("Invalid %s '%s'");
    public static final Kind TOO_LOW = new Kind("%s must not be less than %s, found %s");
    public static final Kind TOO_HIGH = new Kind("%s must not be more than %s, found %s");
    public static final Kind UNKNOWN_COMMAND = new Kind("Unknown command");
    public static final Kind UNKNOWN_ARGUMENT = new Kind("Incorrect argument for command");
    public static final Kind EXPECTED_SEPARATOR = new Kind(
            "Expected whitespace to end one argument, but found trailing data");
    public static final Kind INCORRECT_LITERAL = new Kind("Expected literal %s");

    private BuiltInExceptions() {
    }

    /** An error kind whose message is a format filled with the arguments. */
    public static final class Kind implements CommandExceptionType {
        private final String format;

        private Kind(String format) {
            this.format = format;
        }

        public CommandSyntaxException createWithContext(StringReader reader, Object... args) {
            return new CommandSyntaxException(this, new LiteralMessage(String.format(format, args)),
                    reader.getString(), reader.getCursor());
        }
    }
}
