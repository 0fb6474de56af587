/*
 * Unchecked error that carries the full list of validation issues found at once.
 */
package net.dornerex.veiled.config.validation;

import java.util.List;

public final class ConfigValidationException
    extends IllegalArgumentException {

    private final List<ConfigValidationIssue> issues;

    public ConfigValidationException(
        List<ConfigValidationIssue> issues
    ) {
        // The message holds one issue code per line, and the copied list stays the source of
        // detail.
        super(String.join(
            "\n",
            issues.stream()
                .map(ConfigValidationIssue::code)
                .toList()
        ));

        this.issues = List.copyOf(issues);
    }

    public List<ConfigValidationIssue> issues() {
        return issues;
    }
}
