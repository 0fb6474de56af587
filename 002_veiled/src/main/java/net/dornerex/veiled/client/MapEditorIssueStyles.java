/*
 * Chooses a marker's display kind from the view's validation issues for the same target.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.dornerex.veiled.network.view.MapEditorView;

public final class MapEditorIssueStyles {
    private MapEditorIssueStyles() {
    }

    /**
     * Any ERROR returns INVALID immediately; otherwise any WARNING gives WARNING; with no matching
     * issue, or only other severities, the normal kind passed in is returned.
     */
    public static EditorMarkerKind kind(MapEditorView view, EditorTarget target, EditorMarkerKind normal) {
        boolean warning = false;
        for (MapEditorIssueView issue : view.issues()) {
            if (!target.equals(issue.target())) {
                continue;
            }
            if (issue.severity() == IssueSeverity.ERROR) {
                return EditorMarkerKind.INVALID;
            }
            if (issue.severity() == IssueSeverity.WARNING) {
                warning = true;
            }
        }
        return warning ? EditorMarkerKind.WARNING : normal;
    }
}
