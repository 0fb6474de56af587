/*
 * One validation finding: a code, an optional setting id and message arguments, with the code also
 * naming its translation key.
 */
package net.dornerex.veiled.config;

import java.util.List;

public record ConfigValidationIssue(String code, String settingId, List<String> arguments) {
    public ConfigValidationIssue(String code) {
        this(code, "", List.of());
    }

    public ConfigValidationIssue(String code, String settingId, String... arguments) {
        this(code, settingId, List.of(arguments));
    }

    public ConfigValidationIssue {
        // Copying makes arguments immutable; a null list or a null element throws.
        arguments = List.copyOf(arguments);
    }

    public String translationKey() {
        return "validation.veiled.game_config." + code;
    }
}
