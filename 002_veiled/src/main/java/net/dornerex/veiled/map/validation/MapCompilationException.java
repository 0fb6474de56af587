/*
 * An unchecked exception that carries one or more validation issues; its message lists each
 * issue's diagnostic on its own line.
 */
package net.dornerex.veiled.map.validation;

import java.util.List;
import java.util.stream.Collectors;

public final class MapCompilationException extends RuntimeException {
    private final List<ValidationIssue> issues;

    public MapCompilationException(ValidationIssue issue) {
        this(List.of(issue));
    }

    /**
     * The message is built in the super call before the empty check can run; an empty list then
     * throws IllegalArgumentException. The list is copied, so later changes to the caller's list
     * do not show here.
     */
    public MapCompilationException(List<ValidationIssue> issues) {
        super(issues.stream().map(ValidationIssue::diagnostic).collect(Collectors.joining("\n")));
        if (issues.isEmpty()) {
            throw new IllegalArgumentException("Compilation failure requires an issue");
        }
        this.issues = List.copyOf(issues);
    }

    public List<ValidationIssue> issues() {
        return issues;
    }
}
