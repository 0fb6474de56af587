/*
 * Immutable diagnostic issue that brings map validation issues and config validation issues into
 * one shape: a translation key, its arguments, a path and an optional map location.
 */
package net.dornerex.veiled.server.diagnostic;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.validation.ConfigValidationIssue;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.ValidationIssue;

public record DiagnosticIssue(
    String translationKey,
    List<String> arguments,
    String path,
    IssueLocation location
) {
    public DiagnosticIssue {
        // The translation key is required. The arguments are copied so later changes to the
        // caller's list cannot alter the issue, and a null path becomes empty.
        Objects.requireNonNull(translationKey);
        arguments = List.copyOf(arguments);
        path = path == null ? "" : path;
    }

    public static DiagnosticIssue from(ValidationIssue issue) {
        return new DiagnosticIssue(
            issue.translationKey(),
            issue.arguments(),
            issue.path(),
            issue.location()
        );
    }

    /**
     * Config issues use their setting id as the path and carry no map location.
     */
    public static DiagnosticIssue fromConfig(ConfigValidationIssue issue) {
        return new DiagnosticIssue(
            issue.translationKey(),
            issue.arguments(),
            issue.settingId(),
            null
        );
    }
}
