package net.dornerex.veiled.map.authoring.diagnostic;

import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.spatial.SpatialEditorTarget;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;

/// Stable identity used to retain a diagnostic after a server report offset has been re-enumerated.
public record EditorIssueKey(ValidationPass source, String code, EditorIssueSubject subject, String field) {

    /// Converts an untrusted validation row into a stable identity using only semantic targets and paths.
    ///
    /// @param source the independent pass that emitted the diagnostic
    /// @param issue the untrusted server issue row being normalized
    /// @return a stable key that survives server-report offset re-enumeration
    public static EditorIssueKey from(ValidationPass source, MapEditorIssueView issue) {
        // Branch order matters: fixed-kind targets such as DAY_SPAWN are keyed by field before the
        // general marker case.
        String path = issue.path();
        EditorIssueSubject subject;
        if (issue.cartography() != null) {
            subject = new EditorIssueSubject.Cartography(issue.cartography());
            // Report indices are dropped, so "points[3].x" becomes "points[].x" and survives
            // re-enumeration.
            path = path.replaceAll("\\[\\d+\\]", "[]");
        } else if (path.startsWith("gameDefaults.")) {
            subject = new EditorIssueSubject.Setting(path.substring("gameDefaults.".length()));
        } else if (issue.target() != null && (issue.target().kind() == EditorTargetKind.DAY_SPAWN
                || issue.target().kind() == EditorTargetKind.MEETING_AREA)) {
            // Only the first path segment is kept, so "playArea.min.x" keys as "playArea".
            subject = new EditorIssueSubject.FixedField(path.split("\\.")[0]);
        } else if (issue.target() != null) {
            subject = new EditorIssueSubject.Marker(issue.target());
        } else if (path.startsWith("playArea") || path.startsWith("verticalBounds")) {
            subject = new EditorIssueSubject.FixedField(path.split("\\.")[0]);
        } else {
            // The spatial registry wins over a world location; a bare path is the last resort.
            SpatialEditorTarget spatial = SpatialEditorTarget.fromPath(path);
            if (spatial != null) subject = new EditorIssueSubject.Spatial(spatial);
            else if (issue.location() != null) subject = new EditorIssueSubject.World(issue.location());
            else subject = new EditorIssueSubject.Definition(path);
        }
        // The field is the raw path except for cartography rows, whose indices were stripped.
        return new EditorIssueKey(source, issue.code(), subject, path);
    }
}
