/*
 * Wraps one MapDraft with undo and redo history and change tracking. Each edit goes through
 * mutate, which snapshots the draft before and after and records an undo entry only when something
 * changed. undo and redo move snapshots between two stacks, and a parallel pair of author stacks
 * is kept in step with them. dirty is recomputed against the state captured at construction or at
 * the last markSaved, so undoing back to that state clears it. draftRevision counts document
 * changes, while viewRevision also advances on display-only refreshes.
 */
package net.dornerex.veiled.map;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

public final class MapEditorDocument {
    private final MapDraft draft;
    private final Deque<MapDraftState> undo = new ArrayDeque<>();
    private final Deque<MapDraftState> redo = new ArrayDeque<>();
    /**
     * Holds one author per snapshot, in the same order as the undo and redo stacks.
     */
    private final Deque<String> undoAuthors = new ArrayDeque<>();
    private final Deque<String> redoAuthors = new ArrayDeque<>();
    private boolean dirty;
    private long draftRevision;
    private long viewRevision;
    private long baseMapRevision;
    private boolean persisted;
    private MapDraftState cleanState;

    public MapEditorDocument(MapDraft draft) {
        this(draft, 0L, false);
    }

    public MapEditorDocument(MapDraft draft, long baseMapRevision, boolean persisted) {
        this.draft = draft;
        // The starting draft counts as clean, so a new document is not dirty.
        this.cleanState = draft.snapshot();
        this.baseMapRevision = baseMapRevision;
        this.persisted = persisted;
    }

    public MapDraft draft() {
        return draft;
    }

    /** Whether the draft differs from its last saved state, also after undo and redo. */
    public boolean dirty() {
        return dirty;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public long draftRevision() {
        return draftRevision;
    }

    public long viewRevision() {
        return viewRevision;
    }

    public long baseMapRevision() {
        return baseMapRevision;
    }

    public boolean persisted() {
        return persisted;
    }

    public void refreshPresentation() {
        viewRevision++;
    }

    public boolean mutate(Consumer<MapDraft> mutation) {
        return mutate(mutation, "");
    }

    public String undoAuthor() {
        // Author of the edit that undo would revert, or an empty string when there is no history.
        return undoAuthors.isEmpty() ? "" : undoAuthors.peek();
    }

    public boolean mutate(Consumer<MapDraft> mutation, String author) {
        MapDraftState previous = draft.snapshot();
        mutation.accept(draft);
        MapDraftState current = draft.snapshot();
        // A mutation that changes nothing leaves the history, the redo stack and the revisions
        // untouched.
        if (current.equals(previous)) return false;
        undo.push(previous);
        undoAuthors.push(author);
        // A real edit discards the redo history.
        redo.clear();
        redoAuthors.clear();
        draftRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    public boolean undo() {
        if (undo.isEmpty()) return false;
        // The current state goes onto redo before the restore, so redo can return to it.
        redo.push(draft.snapshot());
        redoAuthors.push(undoAuthors.pop());
        draft.restore(undo.pop());
        draftRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(draft.snapshot());
        undoAuthors.push(redoAuthors.pop());
        draft.restore(redo.pop());
        draftRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    public void markSaved(long revision) {
        baseMapRevision = revision;
        persisted = true;
        cleanState = draft.snapshot();
        // History is dropped on save, so undo cannot reach back past a save.
        undo.clear();
        redo.clear();
        undoAuthors.clear();
        redoAuthors.clear();
        dirty = false;
        viewRevision++;
    }

    private void updateDirty() {
        dirty = !draft.snapshot().equals(cleanState);
    }
}
