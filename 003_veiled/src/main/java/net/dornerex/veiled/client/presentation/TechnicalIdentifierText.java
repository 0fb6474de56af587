/*
 * Shortens identifier strings for display by cutting out the middle and inserting an ellipsis. The
 * untouched text is kept alongside as the full value.
 */
package net.dornerex.veiled.client.presentation;

import java.util.Objects;

public final class TechnicalIdentifierText {
    private TechnicalIdentifierText() {
    }

    public record Value(String compact, String full) {
        public Value {
            Objects.requireNonNull(compact);
            Objects.requireNonNull(full);
        }
    }

    public static Value compact(String full, int maxCharacters) {
        Objects.requireNonNull(full);
        // Budgets below 3 are rejected even when the string would fit.
        if (maxCharacters < 3) {
            throw new IllegalArgumentException("Budget too small");
        }
        // Counting and cutting by code points keeps surrogate pairs whole.
        int length = full.codePointCount(0, full.length());
        if (length <= maxCharacters) {
            return new Value(full, full);
        }
        int prefixLength = maxCharacters / 2;
        // The ellipsis takes one slot: a budget of 9 on a 12 code point string keeps 4 leading and
        // 4 trailing code points.
        int suffixLength = maxCharacters - prefixLength - 1;
        int prefixEnd = full.offsetByCodePoints(0, prefixLength);
        int suffixStart = full.offsetByCodePoints(full.length(), -suffixLength);
        return new Value(
                full.substring(0, prefixEnd) + "\u2026" + full.substring(suffixStart),
                full
        );
    }

    public static Value contentDigest(String fingerprint, int maxCharacters) {
        Objects.requireNonNull(fingerprint);
        if (!fingerprint.startsWith("veiled-world-content-v1:")) {
            return compact(fingerprint, maxCharacters);
        }
        String digest = fingerprint.substring("veiled-world-content-v1:".length());
        // The prefix is dropped from the compact text but kept in the full value. Strings without
        // the prefix are compacted whole.
        return new Value(compact(digest, maxCharacters).compact(), fingerprint);
    }
}
