/*
 * Carries a non-empty list of validation issues as an unchecked exception, with each issue's
 * diagnostic on its own line in the message. withCoverage builds a copy that also records which
 * pass produced the failure and which passes had completed, and it keeps the original exception as
 * its cause.
 */
package net.dornerex.veiled.map.validation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;

public final class MapCompilationException extends RuntimeException {
    private final List<ValidationIssue> issues;
    private final ValidationPass source;
    private final Set<ValidationPass> completed;

    public MapCompilationException(ValidationIssue issue) { this(List.of(issue)); }

    public MapCompilationException(List<ValidationIssue> issues) {
        this(issues, null, Set.of());
    }

    /**
     * source stays null and completed stays empty unless they are set through withCoverage.
     */
    private MapCompilationException(List<ValidationIssue> issues, ValidationPass source, Set<ValidationPass> completed) {
        super(issues.stream().map(ValidationIssue::diagnostic).collect(Collectors.joining("\n")));
        // The superclass constructor runs first, so an empty list builds an empty message before
        // this check throws.
        if (issues.isEmpty()) throw new IllegalArgumentException("Compilation failure requires an issue");
        this.issues = List.copyOf(issues);
        this.source = source;
        this.completed = Set.copyOf(completed);
    }

    public MapCompilationException withCoverage(ValidationPass source, Set<ValidationPass> completed) {
        var result = new MapCompilationException(issues, source, completed);
        result.initCause(this);
        return result;
    }

    public ValidationPass source() { return source; }
    public Set<ValidationPass> completed() { return completed; }
    public List<ValidationIssue> issues() { return issues; }
}
