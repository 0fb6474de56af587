/*
 * Shared editing space around one MapEditorDocument, which administrators attach to as sessions.
 * It starts in LOADING, becomes READY once ready supplies the runtime map, and stays in SAVING
 * from beginSave until endSave, which makes requireEditable, attach and a second beginSave fail.
 * It keeps validation issues tagged with the document and world revisions they came from. It also
 * tracks the world revision at the last save, so world changes count as unsaved alongside document
 * edits. Most changes bump the document's view revision.
 */
package net.dornerex.veiled.map;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.VeiledOperationException;

public final class MapEditorWorkspace {
    public enum State { LOADING, READY, SAVING, CLOSING, FAILED }

    private final UUID id;
    private final MapEditorDocument document;
    /**
     * Keyed by administrator and kept in insertion order, so participants are listed in the order
     * they attached.
     */
    private final Map<UUID, MapEditorSession> participants = new LinkedHashMap<>();

    private RuntimeMap runtime;
    private State state = State.LOADING;
    private EditorSaveState saveState = EditorSaveState.IDLE;
    /**
     * System.nanoTime value from when the current save stage began.
     */
    private long stageStarted;
    /**
     * World revision recorded by the last markSaved; it starts at 0.
     */
    private long savedWorldRevision;
    private CompilationDiagnostics compilationDiagnostics;

    /** Validation issues observed for one document and world revision. */
    public record CompilationDiagnostics(long documentRevision, long worldRevision, List<ValidationIssue> issues) {
        public CompilationDiagnostics {
            issues = List.copyOf(issues);
        }

        /**
         * Both revisions must match, so issues from an older document or world revision are
         * ignored.
         */
        public boolean appliesTo(long documentRevision, long worldRevision) {
            return this.documentRevision == documentRevision && this.worldRevision == worldRevision;
        }
    }

    public void recordCompilationIssues(long documentRevision, long worldRevision, List<ValidationIssue> issues) {
        compilationDiagnostics = new CompilationDiagnostics(documentRevision, worldRevision, issues);
        document.refreshPresentation();
    }

    /** Returns the recorded issues only when they belong to the given document and world revisions. */
    public List<ValidationIssue> compilationIssues(long documentRevision, long worldRevision) {
        // Stale diagnostics are hidden, not cleared. Issues recorded for document 4 and world 2
        // come back for (4, 2), but (5, 2) gets an empty list.
        return compilationDiagnostics != null
                && compilationDiagnostics.appliesTo(documentRevision, worldRevision)
                ? compilationDiagnostics.issues()
                : List.of();
    }

    public void clearCompilationIssues() {
        compilationDiagnostics = null;
        document.refreshPresentation();
    }

    public MapEditorWorkspace(UUID id, MapEditorDocument document) {
        this.id = id;
        this.document = document;
    }

    public UUID id() { return id; }
    public String mapId() { return document.draft().id(); }
    public String templateId() { return document.draft().worldTemplateId(); }
    public MapEditorDocument document() { return document; }
    public RuntimeMap runtime() { return runtime; }
    public State state() { return state; }
    public EditorSaveState saveState() { return saveState; }

    public long saveStageElapsedNanos() {
        return System.nanoTime() - stageStarted;
    }
    public Collection<MapEditorSession> participants() { return List.copyOf(participants.values()); }

    public void ready(RuntimeMap runtime) {
        // Allowed only once, from LOADING.
        if (state != State.LOADING) throw new IllegalStateException("Workspace already prepared");
        this.runtime = runtime;
        this.state = State.READY;
    }

    public MapEditorSession attach(UUID administrator) {
        requireEditable();
        MapEditorSession session = new MapEditorSession(administrator, this);
        // The new session is discarded if the administrator already has one, so the same
        // administrator cannot attach twice.
        if (participants.putIfAbsent(administrator, session) != null) {
            throw new IllegalStateException("Editor already attached");
        }
        document.refreshPresentation();
        return session;
    }

    public void detach(UUID administrator) {
        // Removing an administrator who is not attached does nothing to the map but still
        // refreshes the view.
        participants.remove(administrator);
        document.refreshPresentation();
    }

    public void requireEditable() {
        // A save in progress gives a translated user-facing error; any other state that is not
        // READY is an illegal state.
        if (state == State.SAVING) throw VeiledOperationException.translated("error.veiled.map.workspace_saving");
        if (state != State.READY) throw new IllegalStateException("Workspace is not editable: " + state);
    }

    public void beginSave() {
        requireEditable();
        // Closes the open containers of players in the runtime level before the save starts.
        if (runtime.level() != null) runtime.level().players().forEach(player -> player.closeContainer());
        state = State.SAVING;
        // The level stays protected until endSave.
        EditorWorldMutationTracker.protect(runtime.level());
        saveState = EditorSaveState.PREPARING;
        stageStarted = System.nanoTime();
        document.refreshPresentation();
    }

    public void saveStage(EditorSaveState next) {
        if (state != State.SAVING) throw new IllegalStateException("Workspace is not saving");
        // Repeating the current stage neither logs nor restarts the timer.
        if (saveState == next) return;
        // Logs the finished stage's duration in milliseconds; for example, 2,500,000 ns is logged
        // as 2.5 ms.
        Veiled.LOGGER.info("Map {} stage {} completed in {} ms", mapId(), saveState, saveStageElapsedNanos() / 1_000_000.0);
        saveState = next;
        stageStarted = System.nanoTime();
    }

    public void endSave() {
        // Going through saveStage logs the last stage and fails if no save is running.
        saveStage(EditorSaveState.IDLE);
        EditorWorldMutationTracker.unprotect(runtime.level());
        state = State.READY;
        document.refreshPresentation();
    }

    public boolean hasUnsavedChanges(long worldRevision) {
        // The workspace counts as unsaved when the document is dirty or the world revision has
        // moved since the last save, even with no document edits.
        return document.dirty() || worldRevision != savedWorldRevision;
    }

    public void markSaved(long revision, long worldRevision) {
        // The document's history is cleared and its clean state reset before the world revision is
        // recorded.
        document.markSaved(revision);
        savedWorldRevision = worldRevision;
    }
}
