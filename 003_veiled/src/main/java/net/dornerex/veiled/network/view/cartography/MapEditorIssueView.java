/*
 * One validation issue as shown in the map editor, with an optional location and cartography
 * target.
 */
package net.dornerex.veiled.network.view.cartography;

import java.util.List;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;

public record MapEditorIssueView(
    IssueSeverity severity, String code, String path, List<String> arguments, String category,
    EditorTarget target, IssueLocation location, CartographyIssueTarget cartography) {
  /**
   * Issue without a cartography target, which is left null.
   */
  public MapEditorIssueView(
      IssueSeverity severity, String code, String path, List<String> arguments, String category,
      EditorTarget target, IssueLocation location) {
    this(severity, code, path, arguments, category, target, location, null);
  }

  /**
   * Issue with neither a location nor a cartography target.
   */
  public MapEditorIssueView(
      IssueSeverity severity, String code, String path, List<String> arguments, String category,
      EditorTarget target) {
    this(severity, code, path, arguments, category, target, null, null);
  }

  public MapEditorIssueView {
    // Copied into an immutable list; List.copyOf throws on a null list or a null argument.
    arguments = List.copyOf(arguments);
  }
}
