/*
 * Immutable record of an editor session's state, covering revisions, undo and redo availability,
 * validation, save state and cartography history. The shorter constructors fill the later
 * components with defaults, and each delegates to the next longer one.
 */
package net.dornerex.veiled.map.authoring;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.validation.ValidationReport;

/**
 * Snapshot of a map editor session's state.
 */
public record MapEditorStatus(
        UUID administrator,
        UUID sessionId,
        long draftRevision,
        long viewRevision,
        boolean dirty,
        boolean canUndo,
        boolean canRedo,
        MapDefinition definition,
        ValidationReport validation,
        List<String> editorNames,
        boolean saving,
        String undoAuthor,
        long cartographyRevision,
        boolean canUndoCartography,
        boolean canRedoCartography,
        EditorValidationEvidence evidence,
        EditorSaveProgress saveProgress
) {
    /**
     * Fills in empty validation evidence and a null save progress.
     */
    public MapEditorStatus(
            UUID administrator,
            UUID sessionId,
            long draftRevision,
            long viewRevision,
            boolean dirty,
            boolean canUndo,
            boolean canRedo,
            MapDefinition definition,
            ValidationReport validation,
            List<String> editorNames,
            boolean saving,
            String undoAuthor,
            long cartographyRevision,
            boolean canUndoCartography,
            boolean canRedoCartography
    ) {
        this(administrator, sessionId, draftRevision, viewRevision, dirty, canUndo, canRedo,
            definition, validation, editorNames, saving, undoAuthor, cartographyRevision,
            canUndoCartography, canRedoCartography, EditorValidationEvidence.EMPTY, null);
    }

    /**
     * Defaults to no editor names, not saving, an empty undo author, cartography revision 0 and no
     * cartography undo or redo.
     */
    public MapEditorStatus(
            UUID administrator,
            UUID sessionId,
            long draftRevision,
            long viewRevision,
            boolean dirty,
            boolean canUndo,
            boolean canRedo,
            MapDefinition definition,
            ValidationReport validation
    ) {
        this(administrator, sessionId, draftRevision, viewRevision, dirty, canUndo, canRedo,
            definition, validation, List.of(), false, "", 0L, false, false);
    }

    /**
     * Uses one revision for both draftRevision and viewRevision; revision 7 gives 7 for each.
     */
    public MapEditorStatus(
            UUID administrator,
            UUID sessionId,
            long revision,
            boolean dirty,
            boolean canUndo,
            boolean canRedo,
            MapDefinition definition,
            ValidationReport validation
    ) {
        this(administrator, sessionId, revision, revision, dirty, canUndo, canRedo, definition, validation);
    }
}
