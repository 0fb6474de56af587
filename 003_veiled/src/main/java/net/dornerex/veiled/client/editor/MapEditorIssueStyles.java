package net.dornerex.veiled.client.editor;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.cartography.MapEditorView;

/**
 * Projects validation state onto the marker of the issue's target. Several issues may share a
 * target, so the marker represents their combined health; errors take precedence over warnings.
 */
public final class MapEditorIssueStyles {
  private MapEditorIssueStyles() {}

  public static EditorMarkerKind kind(MapEditorView view, EditorTarget target, EditorMarkerKind normal) {
    boolean warning = false;
    for (var issue : view.issues()) {
      if (!target.equals(issue.target())) continue;
      // An error ends the scan, since nothing outranks it. A warning keeps scanning in case an
      // error follows. Other severities keep the normal kind.
      if (issue.severity() == IssueSeverity.ERROR) return EditorMarkerKind.INVALID;
      if (issue.severity() == IssueSeverity.WARNING) warning = true;
    }
    return warning ? EditorMarkerKind.WARNING : normal;
  }
}
