/*
 * One validation problem: a code, the setting it concerns and text arguments, held in an
 * unmodifiable list.
 */
package net.dornerex.veiled.config.validation;

import java.util.List;

public record ConfigValidationIssue(
    String code,
    String settingId,
    List<String> arguments
) {

    /**
     * General issues get an empty setting id and no arguments.
     */
    public ConfigValidationIssue(String code) {
        this(code, "", List.of());
    }

    public ConfigValidationIssue(
        String code,
        String settingId,
        String... arguments
    ) {
        this(
            code,
            settingId,
            List.of(arguments)
        );
    }

    public ConfigValidationIssue {
        arguments = List.copyOf(arguments);
    }

    /**
     * For example, code negative_duration becomes validation.veiled.game_config.negative_duration.
     */
    public String translationKey() {
        return "validation.veiled.game_config."
            + code;
    }
}
