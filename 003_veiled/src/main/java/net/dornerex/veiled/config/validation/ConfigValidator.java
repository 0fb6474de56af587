/*
 * Checks a waiting configuration for structural problems. errors() collects one message per failed
 * check, and validate() throws them all, joined by newlines, as one IllegalArgumentException.
 */
package net.dornerex.veiled.config.validation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.model.WaitingConfig;

public final class ConfigValidator {
    private ConfigValidator() {}

    public static void validate(WaitingConfig waiting) {
        List<String> errors = errors(waiting);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join("\n", errors));
        }
    }

    public static List<String> errors(WaitingConfig waiting) {
        // A null config returns just this message, because the later checks would dereference it.
        if (waiting == null) return List.of("Waiting configuration is missing");
        List<String> errors = new ArrayList<>();
        // A null map ID passes; only a present but blank one is reported.
        if (waiting.mapId() != null && waiting.mapId().isBlank()) errors.add("Map ID cannot be blank");
        if (waiting.roster() == null) errors.add("Roster configuration is missing");
        return List.copyOf(errors);
    }
}
