/*
 * Immutable status of one administrator's editor session: revisions, dirty and undo/redo flags,
 * the map definition, its validation report, editor names, a saving flag and the next undo author.
 * The shorter constructors fill in an empty name list, false and an empty author. The shortest one
 * uses a single revision for both draft and view.
 */
package net.dornerex.veiled.map;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.map.validation.ValidationReport;

public record MapEditorStatus(UUID administrator, UUID sessionId, long draftRevision, long viewRevision,
                              boolean dirty, boolean canUndo, boolean canRedo, MapDefinition definition,
                              ValidationReport validation, List<String> editorNames, boolean saving,
                              String undoAuthor) {
    public MapEditorStatus(UUID administrator, UUID sessionId, long draftRevision, long viewRevision,
                           boolean dirty, boolean canUndo, boolean canRedo, MapDefinition definition,
                           ValidationReport validation) {
        this(administrator, sessionId, draftRevision, viewRevision, dirty, canUndo, canRedo,
                definition, validation, List.of(), false, "");
    }

    /** Uses one revision as both the draft and the view revision. */
    public MapEditorStatus(UUID administrator, UUID sessionId, long revision, boolean dirty,
                           boolean canUndo, boolean canRedo, MapDefinition definition,
                           ValidationReport validation) {
        this(administrator, sessionId, revision, revision, dirty, canUndo, canRedo, definition,
                validation);
    }
}
