/*
 * Holds the shared editing state for one map document: attached administrator sessions, the
 * runtime world, a lifecycle state, a timed save stage, the last compilation diagnostics and save
 * progress. A workspace starts LOADING and ready() moves it to READY once. beginSave moves it to
 * SAVING, saveStage advances the stage and endSave returns it to READY; attach and beginSave
 * require READY. Compilation diagnostics are stored with the document and world revisions they
 * were computed against, and compilationIssues reports them only while both still match. Progress
 * records are replaced, never mutated, each with a higher sequence number, and many mutators
 * finish by calling document.refreshPresentation.
 */
package net.dornerex.veiled.map.authoring;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.publication.PublicationOutcome;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

/** Administrators attached to one map editor document and its runtime world. */
public final class MapEditorWorkspace {
    /**
     * requireEditable rejects every value except READY; SAVING holds from beginSave until endSave.
     */
    public enum State {
        LOADING,
        READY,
        SAVING,
        CLOSING,
        FAILED
    }

    private final UUID id;
    private final MapEditorDocument document;
    /**
     * Insertion order is kept, so participants() lists sessions in attach order, at most one per
     * administrator.
     */
    private final Map<UUID, MapEditorSession> participants = new LinkedHashMap<>();
    private RuntimeMap runtime;
    private State state = State.LOADING;
    private EditorSaveState saveState = EditorSaveState.IDLE;
    /**
     * nanoTime at which the current save stage began; saveStage logs the difference when the stage
     * changes.
     */
    private long stageStarted;
    /**
     * World revision at the last markSaved; it starts at 0, so any nonzero world revision counts
     * as a world change until the first save.
     */
    private long savedWorldRevision;
    private CompilationDiagnostics compilationDiagnostics;
    /**
     * Monotonic counter stamped on every new progress record so newer records always carry a
     * larger sequence.
     */
    private long progressSequence;
    private EditorSaveProgress progress;

    public record CompilationDiagnostics(
            long documentRevision,
            long worldRevision,
            long cartographyRevision,
            ValidationPass source,
            Set<ValidationPass> completed,
            List<ValidationIssue> issues
    ) {
        /**
         * Copies both collections so later changes to the caller's lists or sets do not alter
         * stored diagnostics; copyOf throws on null collections or elements.
         */
        public CompilationDiagnostics {
            issues = List.copyOf(issues);
            completed = Set.copyOf(completed);
        }

        /**
         * Only document and world revisions are compared; the cartography revision does not affect
         * applicability.
         */
        public boolean appliesTo(long documentRevision, long worldRevision) {
            return this.documentRevision == documentRevision && this.worldRevision == worldRevision;
        }
    }

    /**
     * Replaces any earlier diagnostics with the failure's source, completed passes and issues,
     * stamped with the document's current cartography revision.
     */
    public void recordCompilationIssues(long documentRevision, long worldRevision, MapCompilationException failure) {
        compilationDiagnostics = new CompilationDiagnostics(
                documentRevision,
                worldRevision,
                document.cartographyRevision(),
                failure.source(),
                failure.completed(),
                failure.issues()
        );
        document.refreshPresentation();
    }

    public void recordCompilationSuccess(long documentRevision, long worldRevision, boolean navigation) {
        // Topology and acoustic validation are always marked completed on success, navigation only
        // when requested; no source and no issues are stored.
        EnumSet<ValidationPass> completed = EnumSet.of(ValidationPass.TOPOLOGY, ValidationPass.ACOUSTIC_VALIDATION);
        if (navigation) {
            completed.add(ValidationPass.NAVIGATION);
        }
        compilationDiagnostics = new CompilationDiagnostics(
                documentRevision,
                worldRevision,
                document.cartographyRevision(),
                null,
                completed,
                List.of()
        );
        document.refreshPresentation();
    }

    public CompilationDiagnostics compilationDiagnostics() {
        return compilationDiagnostics;
    }

    /**
     * Stale diagnostics are not cleared, only hidden: recorded at revisions (5, 3), a query for
     * (6, 3) returns an empty list.
     */
    public List<ValidationIssue> compilationIssues(long documentRevision, long worldRevision) {
        return compilationDiagnostics != null && compilationDiagnostics.appliesTo(documentRevision, worldRevision)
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

    public long saveStageElapsedNanos() { return System.nanoTime() - stageStarted; }

    public Collection<MapEditorSession> participants() {
        // Returns a copy, so callers can iterate while attach and detach change the map.
        return List.copyOf(participants.values());
    }

    public EditorSaveProgress progress() { return progress; }

    /**
     * Ignored when the same operation is already shown. Otherwise the sequence is raised to the
     * retained one so later records still increase: local 3 and retained 7 give 7, and the next
     * beginProgress issues 8.
     */
    public void restoreProgress(EditorSaveProgress retained) {
        if (progress != null && progress.operationId().equals(retained.operationId()))
            return;
        progress = retained;
        progressSequence = Math.max(progressSequence, retained.sequence());
        document.refreshPresentation();
    }

    public void beginProgress(
            UUID operation,
            EditorSaveProgress.Purpose purpose,
            EditorSaveProgress.Origin origin
    ) {
        // Replaces any existing progress, whatever its outcome, with a fresh PREPARING, RUNNING,
        // non-terminal record that has no revision yet.
        progress = new EditorSaveProgress(
                operation,
                ++progressSequence,
                purpose,
                origin,
                EditorSaveProgress.Phase.PREPARING,
                EditorSaveProgress.Outcome.RUNNING,
                EditorSaveProgress.Finalization.NOT_TERMINAL,
                null
        );
    }

    /**
     * Advances only running progress of the same operation to a different phase; the result says
     * whether a new record was issued, so repeating the same phase does not bump the sequence.
     */
    public boolean progressPhase(UUID operation, EditorSaveProgress.Phase phase) {
        if (progress != null && progress.operationId().equals(operation)
                && progress.outcome() == EditorSaveProgress.Outcome.RUNNING && progress.phase() != phase) {
            progress = new EditorSaveProgress(
                    operation,
                    ++progressSequence,
                    progress.purpose(),
                    progress.origin(),
                    phase,
                    progress.outcome(),
                    progress.finalization(),
                    null
            );
            return true;
        }
        return false;
    }

    public void finishProgress(UUID operation, PublicationOutcome outcome) {
        // Accepts a finish for running progress, or again for one that ended needing recovery, so
        // a later outcome can replace a recovery state.
        if (progress == null || !progress.operationId().equals(operation)
                || (progress.outcome() != EditorSaveProgress.Outcome.RUNNING
                && progress.finalization() != EditorSaveProgress.Finalization.RECOVERY_REQUIRED))
            return;
        EditorSaveProgress.Outcome state;
        // Recovery is the default, and the fallthrough branch keeps it.
        EditorSaveProgress.Finalization finalization = EditorSaveProgress.Finalization.RECOVERY_REQUIRED;
        Long revision = null;
        // Committed becomes SUCCEEDED with COMPLETE finalization and COMMITTED_WITH_PROBLEM
        // otherwise, both carrying the receipt's revision. NotCommitted becomes FAILED. Any other
        // value, including null since instanceof is then false, becomes RECONCILIATION_REQUIRED.
        if (outcome instanceof PublicationOutcome.Committed committed) {
            revision = committed.receipt().definition().revision();
            finalization = committed.finalization() == PublicationOutcome.Finalization.COMPLETE
                    ? EditorSaveProgress.Finalization.COMPLETE
                    : EditorSaveProgress.Finalization.RECOVERY_REQUIRED;
            state = finalization == EditorSaveProgress.Finalization.COMPLETE
                    ? EditorSaveProgress.Outcome.SUCCEEDED
                    : EditorSaveProgress.Outcome.COMMITTED_WITH_PROBLEM;
        } else if (outcome instanceof PublicationOutcome.NotCommitted rejected) {
            finalization = rejected.finalization() == PublicationOutcome.Finalization.COMPLETE
                    ? EditorSaveProgress.Finalization.COMPLETE
                    : EditorSaveProgress.Finalization.RECOVERY_REQUIRED;
            state = EditorSaveProgress.Outcome.FAILED;
        } else {
            state = EditorSaveProgress.Outcome.RECONCILIATION_REQUIRED;
        }
        // The phase reached is kept so the final record shows where the operation stopped.
        progress = new EditorSaveProgress(
                operation,
                ++progressSequence,
                progress.purpose(),
                progress.origin(),
                progress.phase(),
                state,
                finalization,
                revision
        );
    }

    /**
     * May be called only once, while loading; a second call throws.
     */
    public void ready(RuntimeMap runtime) {
        if (state != State.LOADING) throw new IllegalStateException("Workspace already prepared");
        this.runtime = runtime;
        state = State.READY;
    }

    public MapEditorSession attach(UUID administrator) {
        requireEditable();
        MapEditorSession session = new MapEditorSession(administrator, this);
        // An existing session is left in place and the newly built one is discarded when the
        // administrator is already attached.
        if (participants.putIfAbsent(administrator, session) != null)
            throw new IllegalStateException("Editor already attached");
        document.refreshPresentation();
        return session;
    }

    public void detach(UUID administrator) {
        participants.remove(administrator);
        document.refreshPresentation();
    }

    /**
     * A save in progress yields a translated user-facing error; any other non-READY state is a
     * plain IllegalStateException.
     */
    public void requireEditable() {
        if (state == State.SAVING)
            throw VeiledOperationException.translated("error.veiled.map.workspace_saving");
        if (state != State.READY)
            throw new IllegalStateException("Workspace is not editable: " + state);
    }

    public void beginSave() {
        requireEditable();
        state = State.SAVING;
        saveState = EditorSaveState.PREPARING;
        stageStarted = System.nanoTime();
        document.refreshPresentation();
    }

    /**
     * Requires SAVING. Re-entering the current stage does nothing; otherwise the finished stage's
     * duration is logged in milliseconds, e.g. 2,500,000 ns logs 2.5, and timing restarts.
     */
    public void saveStage(EditorSaveState next) {
        if (state != State.SAVING) throw new IllegalStateException("Workspace is not saving");
        if (saveState == next) return;
        Veiled.LOGGER.info(
                "Map {} stage {} completed in {} ms",
                mapId(),
                saveState,
                saveStageElapsedNanos() / 1_000_000.0
        );
        saveState = next;
        stageStarted = System.nanoTime();
    }

    /**
     * Goes through saveStage to log the last stage, so calling it outside a save throws before the
     * state changes.
     */
    public void endSave() {
        saveStage(EditorSaveState.IDLE);
        state = State.READY;
        document.refreshPresentation();
    }

    /**
     * Unsaved when the document is dirty or the world revision has moved since the last markSaved.
     */
    public boolean hasUnsavedChanges(long worldRevision) {
        return document.dirty() || hasWorldChanges(worldRevision);
    }

    public boolean hasWorldChanges(long worldRevision) { return worldRevision != savedWorldRevision; }

    public void markSaved(long revision, long worldRevision, MapDraftState savedState) {
        document.markSaved(revision, savedState);
        savedWorldRevision = worldRevision;
    }

    public void markSaved(long revision, long worldRevision) {
        document.markSaved(revision);
        savedWorldRevision = worldRevision;
    }
}
