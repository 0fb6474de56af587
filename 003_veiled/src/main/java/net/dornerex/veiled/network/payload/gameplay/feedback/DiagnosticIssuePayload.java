/*
 * Holds one diagnostic entry as a translation key, string arguments, a path and a location, and
 * from copies a server-side DiagnosticIssue into it field by field.
 */
package net.dornerex.veiled.network.payload.gameplay.feedback;

import java.util.List;

import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;

/**
 * One localised diagnostic entry.
 */
public record DiagnosticIssuePayload(
        String translationKey,
        List<String> arguments,
        String path,
        IssueLocation location) {
    /**
     * Copies arguments into an unmodifiable list; List.copyOf throws on a null list or a null
     * element.
     */
    public DiagnosticIssuePayload {
        arguments = List.copyOf(arguments);
    }

    public static DiagnosticIssuePayload from(DiagnosticIssue issue) {
        return new DiagnosticIssuePayload(
                issue.translationKey(), issue.arguments(), issue.path(), issue.location());
    }
}
