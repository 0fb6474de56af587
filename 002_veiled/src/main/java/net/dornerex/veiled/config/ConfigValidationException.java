/*
 * Carries a list of validation issues; the message joins their codes with newlines, and the list
 * is copied so later edits to the caller's list have no effect.
 */
package net.dornerex.veiled.config;

import java.util.List;

public final class ConfigValidationException extends IllegalArgumentException {
    private final List<ConfigValidationIssue> issues;

    public ConfigValidationException(List<ConfigValidationIssue> issues) {
        super(String.join("\n", issues.stream().map(ConfigValidationIssue::code).toList()));
        this.issues = List.copyOf(issues);
    }

    public List<ConfigValidationIssue> issues() {
        return issues;
    }
}
