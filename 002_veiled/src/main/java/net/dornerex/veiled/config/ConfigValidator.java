/*
 * Checks a waiting config for missing or blank parts; errors returns the messages and validate
 * throws them joined by newlines.
 */
package net.dornerex.veiled.config;

import java.util.ArrayList;
import java.util.List;

public final class ConfigValidator {
    private ConfigValidator() {
    }

    public static void validate(WaitingConfig waiting) {
        var errors = errors(waiting);
        if (!errors.isEmpty()) throw new IllegalArgumentException(String.join("\n", errors));
    }

    public static List<String> errors(WaitingConfig waiting) {
        // A null config gives one message instead of an exception.
        if (waiting == null) return List.of("Waiting configuration is missing");
        var errors = new ArrayList<String>();
        // A null mapId passes; only an empty or whitespace-only one is rejected.
        if (waiting.mapId() != null && waiting.mapId().isBlank()) errors.add("Map ID cannot be blank");
        if (waiting.roster() == null) errors.add("Roster configuration is missing");
        return List.copyOf(errors);
    }
}
