/*
 * Cartography editor state carried in a map editor view. Shorter constructors set unpublished,
 * undo and redo to false, and unavailable() describes an unconfigured editor with no pages and
 * revision 0.
 */
package net.dornerex.veiled.network.view.cartography;

import java.util.List;

public record CartographyEditorSummary(boolean configured, String basePageId, List<MapPageSummary> pages,
    long revision, boolean unpublished, boolean canUndo, boolean canRedo) {
  public CartographyEditorSummary {
    // List.copyOf throws on a null list or a null page.
    pages = List.copyOf(pages);
  }

  public CartographyEditorSummary(
      boolean configured, String basePageId, List<MapPageSummary> pages, long revision) {
    this(configured, basePageId, pages, revision, false, false, false);
  }

  public CartographyEditorSummary(
      boolean configured, String basePageId, List<MapPageSummary> pages, long revision,
      boolean unpublished) {
    this(configured, basePageId, pages, revision, unpublished, false, false);
  }

  public static CartographyEditorSummary unavailable() {
    return new CartographyEditorSummary(false, "", List.of(), 0, false, false, false);
  }
}
