/*
 * Holds one diagnostic issue: a translation key, its arguments, a path and a location that may be
 * null, which ActionResultPayload marks with a presence flag. from copies the four fields over
 * from a DiagnosticIssue. The compact constructor passes the arguments through List.copyOf, so the
 * stored list is unmodifiable and a null list or null element throws NullPointerException.
 */
package net.dornerex.veiled.network.payload;

import java.util.List;

import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;

/**
 * A diagnostic issue with a translation key, its arguments, a path and an
 * optional location.
 */
public record DiagnosticIssuePayload(String translationKey,
                                     List<String> arguments,
                                     String path,
                                     IssueLocation location) {

    public DiagnosticIssuePayload {
        arguments = List.copyOf(arguments);
    }

    public static DiagnosticIssuePayload from(DiagnosticIssue issue) {
        return new DiagnosticIssuePayload(
            issue.translationKey(),
            issue.arguments(),
            issue.path(),
            issue.location()
        );
    }
}
