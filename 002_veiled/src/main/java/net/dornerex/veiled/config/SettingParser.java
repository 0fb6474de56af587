package net.dornerex.veiled.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for tick-backed game timer values expressed in ticks or seconds/minutes. */
public final class SettingParser {
    /**
     * Units are lower-case only; signs and whitespace never match.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)(t|s|m)");

    private SettingParser() {
    }

    /**
     * Parses either a raw tick count or sequential {@code <value><unit>} parts. Valid units are
     * {@code t}, {@code s}, and {@code m}. Mixed and repeated parts are accumulated exactly.
     */
    public static long ticks(String input) {
        // Bare digits are ticks. A value too large for a long throws NumberFormatException.
        if (input.matches("\\d+")) {
            return Long.parseLong(input);
        }
        Matcher matcher = PART.matcher(input);
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            // Each part must start where the previous one ended, so any separator is rejected,
            // e.g. "1m 30s".
            if (matcher.start() != end) {
                throw invalid(input);
            }
            long value = Long.parseLong(matcher.group(1));
            long multiplier = switch (matcher.group(2)) {
                case "t" -> 1;
                case "s" -> VeiledTicks.SECOND;
                case "m" -> VeiledTicks.seconds(60);
                default -> throw invalid(input);
            };
            // Example: "1m30s" = 60 * 20 + 30 * 20 = 1800 ticks. Overflow throws
            // ArithmeticException instead of wrapping.
            total = Math.addExact(total, Math.multiplyExact(value, multiplier));
            end = matcher.end();
        }
        // end == 0 rejects an empty string and input containing no part at all.
        if (end != input.length() || end == 0) {
            throw invalid(input);
        }
        return total;
    }

    private static IllegalArgumentException invalid(String input) {
        return new IllegalArgumentException("Invalid duration: " + input);
    }
}
