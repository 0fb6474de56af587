/*
 * Closed set of commands a map editor can issue, each a small record that carries only its
 * arguments. They cover edits on a target (placing, clearing, visiting, resizing, tolerance and
 * rotation), slot and execution-position edits by index, play-area and vertical-bound settings,
 * display name and game defaults, undo and redo, and the save and exit variants. Because the
 * interface is sealed, a pattern-matching switch can cover every case without a default branch.
 */
package net.dornerex.veiled.map;

public sealed interface MapEditorAction permits
        MapEditorAction.Place, MapEditorAction.Clear, MapEditorAction.Goto, MapEditorAction.Resize,
        MapEditorAction.SetVerticalTolerance, MapEditorAction.Rotate, MapEditorAction.Undo,
        MapEditorAction.Redo, MapEditorAction.AddSlot, MapEditorAction.InsertSlot, MapEditorAction.RemoveSlot,
        MapEditorAction.MoveSlot, MapEditorAction.SwapSlots, MapEditorAction.AddExecution,
        MapEditorAction.RemoveExecution, MapEditorAction.SetPlayAreaRadius, MapEditorAction.SetPlayAreaCenter,
        MapEditorAction.SetVerticalBounds, MapEditorAction.SetDisplayName,
        MapEditorAction.SetGameDefault, MapEditorAction.Save, MapEditorAction.SaveDraft, MapEditorAction.SaveAndExit, MapEditorAction.Cancel,
        MapEditorAction.InspectAcoustic, MapEditorAction.FitVerticalBounds, MapEditorAction.SaveDraftAndExit,
        MapEditorAction.Exit {
    record Place(EditorTarget target) implements MapEditorAction {}
    record Clear(EditorTarget target) implements MapEditorAction {}
    record Goto(EditorTarget target) implements MapEditorAction {}
    record Resize(EditorTarget target, double radius) implements MapEditorAction {}
    /** Adjusts one region's vertical tolerance. */
    record SetVerticalTolerance(EditorTarget target, double tolerance) implements MapEditorAction {}
    record Rotate(EditorTarget target, float yaw, float pitch) implements MapEditorAction {}
    record Undo() implements MapEditorAction {}
    record Redo() implements MapEditorAction {}
    record AddSlot() implements MapEditorAction {}
    /**
     * MapDraft.insertPlayerSlot accepts any index from 0 up to and including the slot count.
     */
    record InsertSlot(int index) implements MapEditorAction {}
    record RemoveSlot(int index) implements MapEditorAction {}
    /**
     * Follows MapDraft.moveSlot, where both indexes must lie within the current slots.
     */
    record MoveSlot(int from, int to) implements MapEditorAction {}
    /**
     * MapDraft.swapPlayerSlots checks both indexes before swapping.
     */
    record SwapSlots(int first, int second) implements MapEditorAction {}
    /**
     * Carries only a radius; the record has no position field.
     */
    record AddExecution(double radius) implements MapEditorAction {}
    record RemoveExecution(int index) implements MapEditorAction {}
    record SetPlayAreaRadius(double radius) implements MapEditorAction {}
    record SetPlayAreaCenter() implements MapEditorAction {}
    /**
     * Two whole-number Y limits, unlike the double tolerance used per region.
     */
    record SetVerticalBounds(int minY, int maxY) implements MapEditorAction {}
    record SetDisplayName(String name) implements MapEditorAction {}
    /**
     * Both the setting name and its value are carried as plain strings.
     */
    record SetGameDefault(String setting, String value) implements MapEditorAction {}
    record Save() implements MapEditorAction {}
    record SaveDraft() implements MapEditorAction {}
    record SaveAndExit() implements MapEditorAction {}
    record SaveDraftAndExit() implements MapEditorAction {}
    record Cancel() implements MapEditorAction {}
    record InspectAcoustic() implements MapEditorAction {}
    record FitVerticalBounds() implements MapEditorAction {}
    record Exit() implements MapEditorAction {}
}
