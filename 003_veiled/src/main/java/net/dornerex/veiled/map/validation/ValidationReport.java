package net.dornerex.veiled.map.validation;

import java.util.List;

/** The issues one validation found, in the order found. Warnings alone leave it valid. */
public record ValidationReport(List<ValidationIssue> issues) {
    public ValidationReport {
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        return issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR);
    }
}
