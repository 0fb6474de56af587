/*
 * Converts a duration string to game ticks. Plain digits are taken as raw ticks; otherwise the
 * input must be one or more number-unit parts using t, s or m, which are summed. For example,
 * "2s5t" gives 2*20 + 5 = 45.
 */
package net.dornerex.veiled.config.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.config.model.VeiledTicks;

public final class SettingParser {

    private static final Pattern PART = Pattern.compile("(\\d+)(t|s|m)");

    private SettingParser() {

    }

    public static long ticks(
        String input
    ) {
        if (
            input.matches("\\d+")
        ) {
            return Long.parseLong(input);
        }

        Matcher matcher = PART.matcher(input);

        long total = 0;

        int end = 0;

        while (matcher.find()) {
            // Rejects text before or between parts. In "1sx2t" the first part ends at 2, but the
            // next match starts at 3, so it throws.
            if (matcher.start() != end) {
                throw invalid(input);
            }

            long value =
                Long.parseLong(matcher.group(1));

            long multiplier =
                switch (matcher.group(2)) {
                    case "t" -> 1L;
                    case "s" -> 20L;
                    case "m" -> VeiledTicks.seconds(60L);

                    default -> throw invalid(input);
                };

            // Exact arithmetic turns overflow into ArithmeticException instead of wrapping around.
            total = Math.addExact(
                total,
                Math.multiplyExact(
                    value,
                    multiplier
                )
            );

            end = matcher.end();
        }

        // Trailing unmatched text such as "5t2" fails the length check. An end of zero catches
        // input with no parts at all, including the empty string.
        if (
            end != input.length() || end == 0
        ) {
            throw invalid(input);
        }

        return total;
    }

    private static IllegalArgumentException invalid(
        String input
    ) {
        return new IllegalArgumentException(
            "Invalid duration: " + input
        );
    }
}
