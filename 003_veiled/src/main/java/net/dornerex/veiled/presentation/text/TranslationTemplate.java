/*
 * Splits a printf-style translation string into literal text and argument slots, so callers can
 * substitute the arguments themselves. Only %s, %n$s and %% are accepted. Each slot index is
 * checked against the argument count, and any malformed or out-of-range placeholder throws
 * IllegalArgumentException.
 */
package net.dornerex.veiled.presentation.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TranslationTemplate {
    public sealed interface Part permits Literal, Slot {
    }

    public record Literal(String value) implements Part {
    }

    public record Slot(int index) implements Part {
    }

    private TranslationTemplate() {
    }

    public static List<Part> parse(String template, int argumentCount) {
        Objects.requireNonNull(template);
        if (argumentCount < 0) {
            throw new IllegalArgumentException("Negative argument count");
        }
        ArrayList<Part> result = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int implicit = 0;
        // The index is advanced by hand inside the loop, because a placeholder consumes a variable
        // number of characters.
        for (int i = 0; i < template.length();) {
            char ch = template.charAt(i++);
            if (ch != '%') {
                literal.append(ch);
                continue;
            }
            if (i == template.length()) {
                throw new IllegalArgumentException("Incomplete placeholder");
            }
            // A doubled %% is an escaped percent sign and stays inside the current literal.
            if (template.charAt(i) == '%') {
                literal.append('%');
                i++;
                continue;
            }
            int begin = i;
            while (i < template.length() && template.charAt(i) >= '0' && template.charAt(i) <= '9') {
                i++;
            }
            final int slot;
            if (i > begin) {
                // Digits must be followed by $, as in %2$s; a bare %2s is rejected here.
                if (i == template.length() || template.charAt(i++) != '$') {
                    throw new IllegalArgumentException("Expected positional placeholder");
                }
                try {
                    // Positional indexes are 1-based, so %1$s becomes slot 0. A number beyond int
                    // range fails to parse, and %0$s gives -1, which the range check below
                    // rejects.
                    slot = Math.subtractExact(Integer.parseInt(template.substring(begin, i - 1)), 1);
                } catch (ArithmeticException | NumberFormatException invalid) {
                    throw new IllegalArgumentException("Invalid placeholder index", invalid);
                }
            } else {
                // Implicit slots count only other implicit placeholders, so in "%2$s %s" the %s
                // still takes slot 0.
                slot = implicit++;
            }
            if (i == template.length() || template.charAt(i++) != 's') {
                throw new IllegalArgumentException("Unsupported placeholder format");
            }
            // For example, "%s and %s" with argumentCount 1 fails on the second placeholder, which
            // is slot 1.
            if (slot < 0 || slot >= argumentCount) {
                throw new IllegalArgumentException("Placeholder outside arguments");
            }
            // Pending text is flushed only when non-empty, so adjacent placeholders produce no
            // empty Literal; "a%%b" yields the single Literal a%b.
            if (!literal.isEmpty()) {
                result.add(new Literal(literal.toString()));
                literal.setLength(0);
            }
            result.add(new Slot(slot));
        }
        if (!literal.isEmpty()) {
            result.add(new Literal(literal.toString()));
        }
        return List.copyOf(result);
    }
}
