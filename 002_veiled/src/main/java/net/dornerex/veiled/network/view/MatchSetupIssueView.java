/*
 * One setup issue with severity, code, path, the destination it points to and its arguments; the
 * arguments list is copied unmodifiable.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

import net.dornerex.veiled.map.validation.IssueSeverity;

/** UI-facing match setup issue. */
public record MatchSetupIssueView(
        IssueSeverity severity,
        String code,
        String path,
        SetupIssueDestination destination,
        List<String> arguments) {
    public MatchSetupIssueView {
        arguments = List.copyOf(arguments);
    }
}
