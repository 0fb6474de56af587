/*
 * Holds one validation finding with an optional world location; the shorter constructors default
 * the arguments to empty and the location to null.
 */
package net.dornerex.veiled.map.validation;

import java.util.List;

public record ValidationIssue(
        IssueSeverity severity,
        String code,
        String path,
        List<String> arguments,
        IssueLocation location
) {
    public ValidationIssue(IssueSeverity severity, String code, String path, List<String> arguments) {
        this(severity, code, path, arguments, null);
    }

    public ValidationIssue(IssueSeverity severity, String code, String path) {
        this(severity, code, path, List.of());
    }

    public ValidationIssue {
        // The copy keeps the record's list unchangeable, and a null list throws here.
        arguments = List.copyOf(arguments);
    }

    /**
     * Prefixes the code to form the message lookup key.
     */
    public String translationKey() {
        return "validation.veiled." + code;
    }

    /**
     * Builds one line of MapCompilationException's message; a null location prints as "null".
     */
    public String diagnostic() {
        return code + " " + path + " " + arguments + " " + location;
    }
}
