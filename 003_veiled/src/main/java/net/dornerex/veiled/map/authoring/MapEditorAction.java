/*
 * Defines the map editor's commands as a sealed set of records, grouped into spatial metadata
 * edits, world-brush control, cartography page, drawing and hotspot edits, target placement, undo
 * and redo, player slot and execution edits, play-area and metadata changes, and save or exit
 * requests. Each record carries only its command's arguments. A few records check or copy those
 * arguments in compact constructors, so a bad command fails when it is created rather than when it
 * is used. Because the interface is sealed, a pattern switch over it can cover every case without
 * a default branch.
 */
package net.dornerex.veiled.map.authoring;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.TriggerVolume;

public sealed interface MapEditorAction {
  record PutLocation(NamedLocation location) implements MapEditorAction {}
  record RemoveLocation(String id) implements MapEditorAction {}
  record PutTriggerVolume(TriggerVolume volume) implements MapEditorAction {}
  record RemoveTriggerVolume(String id) implements MapEditorAction {}
  record CreateMap() implements MapEditorAction {}
  record StartWorldBrush(String pageId, int color, int diameter, boolean outline,
      boolean restrictY, int minY, int maxY,
      CartographyPaintSource source)
      implements MapEditorAction {
    /**
     * A paint source is required. Callers that don't name one use the shorter constructor below,
     * which supplies MANUAL.
     */
    public StartWorldBrush { Objects.requireNonNull(source); }

    public StartWorldBrush(String pageId, int color, int diameter, boolean outline,
        boolean restrictY, int minY, int maxY) {
      this(pageId, color, diameter, outline, restrictY, minY, maxY,
          CartographyPaintSource.MANUAL);
    }
  }

  record ControlWorldBrush(Command command) implements MapEditorAction {
    public enum Command { PAUSE, CONTINUE, FINISH, CLOSE, DISCARD }
  }

  record DisableMap() implements MapEditorAction {}

  record AddPage(String pageId, String displayName, int width, int height,
      MapProjection projection) implements MapEditorAction {
    /**
     * The short form leaves width and height at 0 and the projection null.
     */
    public AddPage(String pageId, String displayName) {
      this(pageId, displayName, 0, 0, null);
    }
  }
  record RemovePage(String pageId) implements MapEditorAction {}
  record RedirectRemovePage(String pageId, String destinationPageId) implements MapEditorAction {}
  record MoveMapPage(String pageId, int index) implements MapEditorAction {}
  record DuplicateMapPage(String sourcePageId, String pageId,
      String name) implements MapEditorAction {}
  record RenamePage(String pageId, String name) implements MapEditorAction {}
  record SetBasePage(String pageId) implements MapEditorAction {}
  record SetMapSettings(boolean automaticSelection,
      CartographyDefinition.PageFallback fallback)
      implements MapEditorAction {}
  record SetMapPalette(Map<String, Integer> colors) implements MapEditorAction {
    /**
     * Map.copyOf keeps the palette independent of the caller's map and throws on null keys or
     * values.
     */
    public SetMapPalette { colors = Map.copyOf(colors); }
  }
  record SetPageProjection(String pageId,
      MapProjection projection) implements MapEditorAction {}
  record SetPageDimensions(String pageId, int width, int height, Mode mode) implements MapEditorAction {
    public enum Mode { PRESERVE, CROP, RESAMPLE }
    /**
     * The short form keeps the existing content by choosing PRESERVE.
     */
    public SetPageDimensions(String pageId, int width, int height) { this(pageId, width, height, Mode.PRESERVE); }
  }
  record PaintMapPixels(String pageId, List<PixelSpan> spans) implements MapEditorAction {
    public PaintMapPixels {
      // The copy is taken before the size checks, so the checks and later users see the same list.
      spans = List.copyOf(spans);
      // Caps a stroke at 262,144 spans (1 << 18) and 67,108,864 pixels in total (1 << 26). The
      // lengths are summed as a long, so the total cannot overflow before it is compared; for
      // example, 300,000 one-pixel spans fail on the span count alone.
      if (spans.size() > 1 << 18
          || spans.stream().mapToLong(PixelSpan::length).sum() > 1 << 26)
        throw new IllegalArgumentException("Pixel gesture is too large");
    }
  }
  record PaintMapTerrain(String pageId, List<PixelSpan> coverage) implements MapEditorAction {
    public PaintMapTerrain {
      coverage = List.copyOf(coverage);
      // The terrain budget is only 4096 cells: 64 spans of length 64 pass, but one more pixel is
      // rejected.
      var cells = coverage.stream().mapToLong(PixelSpan::length).sum();
      if (coverage.size() > 1 << 18 || cells > 4096)
        throw new IllegalArgumentException("Terrain gesture exceeds sampling budget");
      // Every span must carry the color -1, and any other value rejects the whole gesture.
      if (coverage.stream().anyMatch(span -> span.color() != -1))
        throw new IllegalArgumentException("Invalid terrain coverage mask");
    }
  }
  record EditPageWindow(String pageId, MapPageWindow window,
      boolean discardOutside) implements MapEditorAction {
    /**
     * A window is required; discardOutside travels with it as a plain flag.
     */
    public EditPageWindow { Objects.requireNonNull(window); }
  }
  record AddMapElement(String pageId,
      MapElement element) implements MapEditorAction {}
  record ReplaceMapElement(String pageId,
      MapElement element) implements MapEditorAction {}
  record RemoveMapElement(String pageId, String elementId) implements MapEditorAction {}
  record AddMapHotspot(String pageId,
      MapHotspot hotspot) implements MapEditorAction {}
  /**
   * Carries a hotspot and its reverse in one action, so both arrive together.
   */
  record AddReciprocalMapHotspot(String pageId,
      MapHotspot hotspot,
      MapHotspot reverse) implements MapEditorAction {}
  record ReplaceMapHotspot(String pageId,
      MapHotspot hotspot) implements MapEditorAction {}
  record RemoveMapHotspot(String pageId, String hotspotId) implements MapEditorAction {}
  record SetPageWorldRegions(String pageId, List<MapWorldRegion> regions)
      implements MapEditorAction {
    /**
     * Takes a copy so the caller's list cannot change the action afterward.
     */
    public SetPageWorldRegions { regions = List.copyOf(regions); }
  }
  record CopyMapDrawing(String pageId, String sourcePageId) implements MapEditorAction {}
  record CaptureMapCorner(String pageId, String regionId, boolean first, int priority,
      String name) implements MapEditorAction {
    public CaptureMapCorner(String pageId, String regionId, boolean first, int priority) {
      // The short form uses the region id as the name.
      this(pageId, regionId, first, priority, regionId);
    }
  }
  record Place(EditorTarget target) implements MapEditorAction {}
  record Clear(EditorTarget target) implements MapEditorAction {}
  record Goto(EditorTarget target) implements MapEditorAction {}
  record GotoIssue(String code, String path, EditorTarget target) implements MapEditorAction {}
  record Resize(EditorTarget target, double radius) implements MapEditorAction {}
  record SetVerticalTolerance(EditorTarget target, double tolerance) implements MapEditorAction {}
  record Rotate(EditorTarget target, float yaw, float pitch) implements MapEditorAction {}
  /**
   * These are separate types from UndoCartography and RedoCartography, so a handler can tell the
   * two kinds of undo apart.
   */
  record Undo() implements MapEditorAction {}
  record Redo() implements MapEditorAction {}
  record UndoCartography() implements MapEditorAction {}
  record RedoCartography() implements MapEditorAction {}
  record AddSlot() implements MapEditorAction {}
  /**
   * Slot indices are not checked here; MapDraft's slot methods check the range and reject lobby
   * drafts.
   */
  record InsertSlot(int index) implements MapEditorAction {}
  record RemoveSlot(int index) implements MapEditorAction {}
  record MoveSlot(int from, int to) implements MapEditorAction {}
  record SwapSlots(int first, int second) implements MapEditorAction {}
  record AddExecution(double radius) implements MapEditorAction {}
  record RemoveExecution(int index) implements MapEditorAction {}
  record SetPlayAreaRadius(double radius) implements MapEditorAction {}
  record SetPlayArea(PlayArea area) implements MapEditorAction {}
  record SetPlayAreaCenter() implements MapEditorAction {}
  /**
   * The two values are stored as given, with no ordering check in this record.
   */
  record SetVerticalBounds(int minY, int maxY) implements MapEditorAction {}
  record SetDisplayName(String name) implements MapEditorAction {}
  /**
   * Both the setting name and its value travel as raw strings.
   */
  record SetGameDefault(String setting, String value) implements MapEditorAction {}
  record RecoverSave() implements MapEditorAction {}
  record Save() implements MapEditorAction {}
  record SaveDraft() implements MapEditorAction {}
  record SaveAndExit() implements MapEditorAction {}
  record Cancel() implements MapEditorAction {}
  record InspectAcoustic() implements MapEditorAction {}
  record FitVerticalBounds() implements MapEditorAction {}
  record SaveDraftAndExit() implements MapEditorAction {}
  record Exit() implements MapEditorAction {}
}
