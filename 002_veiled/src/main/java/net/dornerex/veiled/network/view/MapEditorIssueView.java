/*
 * Describes one map validation issue for the editor, with severity, code, path, arguments,
 * category, editor target and an optional location.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;

/** Network-safe validation issue for the editor. */
public record MapEditorIssueView(
        IssueSeverity severity,
        String code,
        String path,
        List<String> arguments,
        String category,
        EditorTarget target,
        IssueLocation location) {

    public MapEditorIssueView(
            IssueSeverity severity,
            String code,
            String path,
            List<String> arguments,
            String category,
            EditorTarget target) {
        // Issues built through this form carry a null location, so readers of location() must
        // handle null.
        this(severity, code, path, arguments, category, target, null);
    }

    public MapEditorIssueView {
        // The arguments list must be non-null and is copied unmodifiable, for both constructors.
        arguments = List.copyOf(arguments);
    }
}
