/*
 * Snapshot of a map editor session for the client: revisions, map identity, play area and bounds,
 * spawn, slots, execution positions, issues, meeting area, undo, redo and save flags, game
 * defaults and editor names. Four shorter constructors all end in the canonical one, filling the
 * fields they lack with defaults, and the canonical constructor copies every list and the map.
 * revision() returns viewRevision, so code asking for a single revision gets the view's counter
 * rather than the draft's.
 */
package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Complete map editor state. */
public record MapEditorView(
        UUID sessionId,
        long draftRevision,
        long viewRevision,
        String mapId,
        String displayName,
        String levelId,
        MapEditorAreaView playArea,
        MapEditorVerticalBoundsView verticalBounds,
        MapEditorRegionView daySpawn,
        List<MapEditorSlotView> slots,
        List<MapEditorRegionView> executionPositions,
        List<MapEditorIssueView> issues,
        MapEditorRegionView meetingArea,
        boolean dirty,
        boolean canUndo,
        boolean canRedo,
        Map<String, String> gameDefaults,
        List<String> editorNames,
        boolean saving,
        String undoAuthor) {

    public MapEditorView(
            UUID sessionId,
            long draftRevision,
            long viewRevision,
            String mapId,
            String displayName,
            String levelId,
            MapEditorAreaView playArea,
            MapEditorVerticalBoundsView verticalBounds,
            MapEditorRegionView daySpawn,
            List<MapEditorSlotView> slots,
            List<MapEditorRegionView> executionPositions,
            List<MapEditorIssueView> issues,
            MapEditorRegionView meetingArea,
            boolean dirty,
            boolean canUndo,
            boolean canRedo,
            Map<String, String> gameDefaults) {
        // Fills the collaboration fields with defaults: no editor names, not saving, and an empty
        // undo author.
        this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
                daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo,
                gameDefaults, List.of(), false, "");
    }

    public MapEditorView(
            UUID sessionId,
            long revision,
            String mapId,
            String levelId,
            MapEditorAreaView playArea,
            MapEditorRegionView daySpawn,
            List<MapEditorSlotView> slots,
            List<MapEditorRegionView> executionPositions,
            List<MapEditorIssueView> issues,
            MapEditorRegionView meetingArea,
            boolean dirty,
            boolean canUndo,
            boolean canRedo) {
        // The single revision fills both draftRevision and viewRevision; mapId also serves as
        // displayName, vertical bounds are null and game defaults empty.
        this(sessionId, revision, revision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
                executionPositions, issues, meetingArea, dirty, canUndo, canRedo, Map.of());
    }

    public MapEditorView(
            UUID sessionId,
            long draftRevision,
            long viewRevision,
            String mapId,
            String levelId,
            MapEditorAreaView playArea,
            MapEditorRegionView daySpawn,
            List<MapEditorSlotView> slots,
            List<MapEditorRegionView> executionPositions,
            List<MapEditorIssueView> issues,
            MapEditorRegionView meetingArea,
            boolean dirty,
            boolean canUndo,
            boolean canRedo) {
        // Like the single-revision form except that the two revisions stay separate; displayName
        // repeats mapId and verticalBounds is null.
        this(sessionId, draftRevision, viewRevision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
                executionPositions, issues, meetingArea, dirty, canUndo, canRedo, Map.of());
    }

    public MapEditorView(
            UUID sessionId,
            long revision,
            String mapId,
            String levelId,
            MapEditorAreaView playArea,
            MapEditorRegionView daySpawn,
            List<MapEditorSlotView> slots,
            List<MapEditorRegionView> executionPositions,
            List<MapEditorIssueView> issues) {
        // The shortest form has a null meeting area and sets dirty, canUndo and canRedo all to
        // false.
        this(sessionId, revision, revision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
                executionPositions, issues, null, false, false, false, Map.of());
    }

    public MapEditorView {
        // Every list and the defaults map are copied unmodifiable; a null collection throws, which
        // is why the shorter constructors pass empty ones, while null area, bounds and regions are
        // kept.
        slots = List.copyOf(slots);
        executionPositions = List.copyOf(executionPositions);
        issues = List.copyOf(issues);
        gameDefaults = Map.copyOf(gameDefaults);
        editorNames = List.copyOf(editorNames);
    }

    /**
     * Alias for viewRevision: a view with draftRevision 7 and viewRevision 9 reports 9.
     */
    public long revision() {
        return viewRevision;
    }
}
