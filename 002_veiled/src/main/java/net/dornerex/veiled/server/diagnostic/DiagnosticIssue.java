package net.dornerex.veiled.server.diagnostic;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.ConfigValidationIssue;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.ValidationIssue;

/**
 * A declarative diagnostic item decoupled from vanilla command components.
 *
 * @param translationKey Minecraft language key
 * @param arguments immutable translation arguments
 * @param path JSON pointer or setting identifier, or an empty string
 * @param location source coordinates when the issue belongs to one map point
 */
public record DiagnosticIssue(
        String translationKey,
        List<String> arguments,
        String path,
        IssueLocation location) {
    public DiagnosticIssue {
        // The key is mandatory. List.copyOf rejects a null arguments list and null elements.
        Objects.requireNonNull(translationKey);
        arguments = List.copyOf(arguments);
        // A null path becomes the empty string, so readers never see null.
        path = path == null ? "" : path;
    }

    public static DiagnosticIssue from(final ValidationIssue issue) {
        return new DiagnosticIssue(issue.translationKey(), issue.arguments(), issue.path(), issue.location());
    }

    /// Adapt a configuration issue, using its setting identifier as the path.
    public static DiagnosticIssue fromConfig(final ConfigValidationIssue issue) {
        // Configuration issues carry no map location, so location is always null here.
        return new DiagnosticIssue(issue.translationKey(), issue.arguments(), issue.settingId(), null);
    }
}
