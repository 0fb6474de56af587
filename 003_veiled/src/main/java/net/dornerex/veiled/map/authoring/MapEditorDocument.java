/*
 * Holds one map draft together with its editing history, dirty state and revision counters. Each
 * mutation runs on an isolated copy and is written back only if the snapshot changed. Full-state
 * undo and redo stacks sit beside cartography-only stacks, and all four share one byte budget; the
 * oldest entries across them are evicted when it is exceeded. Saving resets the clean baseline,
 * and the separate counters let callers tell draft, cartography, layout and view changes apart.
 */
package net.dornerex.veiled.map.authoring;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.validation.CartographySizeBudget;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;

public final class MapEditorDocument {
    private final MapDraft draft;
    /**
     * Lets the byte accounting and eviction code treat both kinds of history entry alike, through
     * their size and global push order.
     */
    private interface RetainedHistory { long bytes(); long sequence(); }
    private record HistoryEntry(MapDraftState state, String author, long bytes, long sequence)
            implements RetainedHistory {}
    private record CartographySnapshot(CartographyDefinition definition, long bytes, long sequence)
            implements RetainedHistory {}
    private final Deque<HistoryEntry> undo = new ArrayDeque<>();
    private final Deque<HistoryEntry> redo = new ArrayDeque<>();
    /**
     * Cartography-only history, so the map can be stepped back without undoing other draft changes
     * made since.
     */
    private final Deque<CartographySnapshot> cartographyUndo = new ArrayDeque<>();
    private final Deque<CartographySnapshot> cartographyRedo = new ArrayDeque<>();
    /**
     * Upper bound on historyBytes, which is the sum of the recorded sizes of entries in all four
     * deques.
     */
    private final long historyBudget;
    private long historyBytes;
    /**
     * One counter across all four deques, so trimHistory can find the globally oldest entry.
     */
    private long nextHistorySequence;
    private boolean dirty;
    private long draftRevision;
    private long positionalGeneration;
    private long cartographyRevision;
    private long viewRevision;
    private long baseMapRevision;
    private boolean persisted;
    /**
     * The state that counts as saved; dirty means the draft snapshot differs from it.
     */
    private MapDraftState cleanState;
    private final CartographySizeBudget cartographySize = new CartographySizeBudget();

    public MapEditorDocument(MapDraft draft) {
        this(draft, 0, false);
    }

    public MapEditorDocument(MapDraft draft, long baseMapRevision, boolean persisted) {
        // By default the budget comes from the system property veiled.cartography.historyBytes,
        // falling back to 64 << 20 = 67,108,864 bytes.
        this(draft, baseMapRevision, persisted,
                Long.getLong("veiled.cartography.historyBytes", 64L << 20));
    }

    public MapEditorDocument(MapDraft draft, long baseMapRevision, boolean persisted, long historyBudget) {
        if (historyBudget < 0) throw new IllegalArgumentException("Negative history budget");
        this.historyBudget = historyBudget;
        this.draft = draft;
        this.cleanState = draft.snapshot();
        this.baseMapRevision = baseMapRevision;
        this.persisted = persisted;
    }

    public MapDraft draft() { return draft; }
    public MapDraftState snapshot() { return draft.snapshot(); }
    public boolean dirty() { return dirty; }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public long draftRevision() { return draftRevision; }
    public long positionalGeneration() { return positionalGeneration; }
    void positionalStructureChanged() { positionalGeneration++; }
    public long cartographyRevision() { return cartographyRevision; }
    public long viewRevision() { return viewRevision; }
    public long baseMapRevision() { return baseMapRevision; }
    public boolean persisted() { return persisted; }
    public void refreshPresentation() { viewRevision++; }

    /**
     * Allowed only on an untouched document. It replaces the draft with the normalizer's result
     * and makes that the clean baseline, with no history entry and no revision bump.
     */
    public void initializeNormalized(UnaryOperator<MapDraft> normalizer) {
        if (draftRevision != 0 || dirty || !undo.isEmpty() || !redo.isEmpty())
            throw new IllegalStateException("Document has already been edited");
        var candidate = draft.isolatedCopy();
        var normalized = Objects.requireNonNull(normalizer.apply(candidate));
        draft.restore(normalized.snapshot());
        cleanState = draft.snapshot();
        dirty = false;
    }

    /**
     * Checks a proposed cartography against the current one and against the size limit, and throws
     * on failure.
     */
    public void validateCartographyMutation(CartographyDefinition replacement) {
        CartographyValidator.requireValidMutation(draft.cartography(), replacement);
        cartographySize.requireWithinLimit(replacement);
    }

    public boolean mutate(Consumer<MapDraft> mutation) {
        return mutate(mutation, "");
    }
    public String undoAuthor() { return undo.isEmpty() ? "" : undo.peek().author(); }
    public long historyBytes() { return historyBytes; }

    /**
     * Returns false and records nothing when the mutation changes nothing. An exception from the
     * mutation escapes before restore, so the draft, history and counters stay as they were.
     */
    public boolean mutate(Consumer<MapDraft> mutation, String author) {
        Objects.requireNonNull(mutation);
        var previous = draft.snapshot();
        var candidate = draft.isolatedCopy();
        mutation.accept(candidate);
        var next = candidate.snapshot();
        if (next.equals(previous)) return false;
        boolean cartographyChanged = !Objects.equals(previous.cartography(), next.cartography());
        // Sizes are measured from the previous state before the draft is overwritten.
        long previousBytes = HistorySizes.fullState(previous);
        long previousCartographyBytes = cartographyChanged
                ? HistorySizes.cartography(previous.cartography()) : 0;
        draft.restore(next);
        // A cartography change records the old definition for cartography undo and invalidates
        // cartography redo. The full previous state also goes on the normal undo stack, so both
        // kinds of undo can reverse it.
        if (cartographyChanged) {
            pushCartography(cartographyUndo, previous.cartography(), previousCartographyBytes);
            clearHistory(cartographyRedo);
            cartographyRevision++;
        }
        push(undo, previous, author, previousBytes);
        clearHistory(redo);
        // Trimming happens after both pushes and the redo clears, so the budget is checked against
        // the final set of entries.
        trimHistory();
        draftRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    public boolean undo() { return moveHistory(undo, redo); }
    public boolean redo() { return moveHistory(redo, undo); }

    /**
     * Swaps the live draft with the newest entry of one stack and saves the current snapshot on
     * the other. Its size is measured again, so the bytes on each side stay accurate.
     */
    private boolean moveHistory(Deque<HistoryEntry> from, Deque<HistoryEntry> to) {
        if (from.isEmpty()) return false;
        var entry = from.pop();
        historyBytes -= entry.bytes();
        push(to, draft.snapshot(), entry.author());
        var previousCartography = draft.cartography();
        draft.restore(entry.state());
        // A full undo or redo may change anything, so the positional generation is always bumped.
        positionalGeneration++;
        // If the map changed, the cartography stacks no longer line up with the restored draft, so
        // both are emptied.
        if (!Objects.equals(previousCartography, draft.cartography())) {
            clearHistory(cartographyUndo);
            clearHistory(cartographyRedo);
            cartographyRevision++;
        }
        trimHistory();
        draftRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    public boolean undoCartography() { return moveCartography(cartographyUndo, cartographyRedo); }
    public boolean redoCartography() { return moveCartography(cartographyRedo, cartographyUndo); }
    public boolean canUndoCartography() { return !cartographyUndo.isEmpty(); }
    public boolean canRedoCartography() { return !cartographyRedo.isEmpty(); }

    /**
     * Changes only the cartography, but saves the whole previous draft on the normal undo stack
     * with an empty author and clears normal redo. A cartography undo can therefore be reversed
     * with a plain undo.
     */
    private boolean moveCartography(Deque<CartographySnapshot> from, Deque<CartographySnapshot> to) {
        if (from.isEmpty()) return false;
        var previous = draft.snapshot();
        var current = draft.cartography();
        var entry = from.pop();
        historyBytes -= entry.bytes();
        pushCartography(to, current);
        draft.setCartography(entry.definition());
        push(undo, previous, "");
        clearHistory(redo);
        trimHistory();
        draftRevision++;
        cartographyRevision++;
        viewRevision++;
        updateDirty();
        return true;
    }

    /**
     * Makes the current draft the saved baseline and drops every history entry, which sets the
     * byte count back to zero.
     */
    public void markSaved(long revision) {
        baseMapRevision = revision;
        persisted = true;
        cleanState = draft.snapshot();
        clearHistory(undo);
        clearHistory(redo);
        clearHistory(cartographyUndo);
        clearHistory(cartographyRedo);
        historyBytes = 0;
        dirty = false;
        viewRevision++;
    }

    /**
     * Handles a save whose stored state no longer matches the draft because it was edited
     * meanwhile. Only when the two are equal does it fall through to the full reset.
     */
    public void markSaved(long revision, MapDraftState savedState) {
        if (draft.snapshot().equals(savedState)) {
            markSaved(revision);
            return;
        }
        // Keep the live draft and its history; the saved state becomes the new clean baseline.
        baseMapRevision = revision;
        persisted = true;
        cleanState = savedState;
        updateDirty();
        viewRevision++;
    }

    /**
     * Compares against the baseline instead of counting edits, so undoing back to the saved state
     * clears dirty again.
     */
    private void updateDirty() {
        dirty = !draft.snapshot().equals(cleanState);
    }

    private void push(Deque<HistoryEntry> history, MapDraftState state, String author) {
        push(history, state, author, HistorySizes.fullState(state));
    }

    private void push(Deque<HistoryEntry> history, MapDraftState state, String author, long bytes) {
        history.push(new HistoryEntry(state, author, bytes, nextHistorySequence++));
        historyBytes += bytes;
    }

    private void pushCartography(Deque<CartographySnapshot> history, CartographyDefinition definition) {
        pushCartography(history, definition, HistorySizes.cartography(definition));
    }

    private void pushCartography(Deque<CartographySnapshot> history, CartographyDefinition definition,
                                 long bytes) {
        history.push(new CartographySnapshot(definition, bytes, nextHistorySequence++));
        historyBytes += bytes;
    }

    /**
     * Subtracts each removed entry's bytes, so historyBytes stays in step with the deques.
     */
    private void clearHistory(Deque<? extends RetainedHistory> history) {
        while (!history.isEmpty()) historyBytes -= history.removeFirst().bytes();
    }

    /**
     * Evicts one entry at a time until within budget. Pushes go to the head, so each deque's tail
     * is its oldest entry, and the deque whose tail has the lowest sequence loses it. For example,
     * with budget 100, undo tail seq 1 of 40 bytes and cartography tail seq 4 of 50, totalling
     * 120: seq 1 goes and 80 remains.
     */
    private void trimHistory() {
        while (historyBytes > historyBudget) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Deque<? extends RetainedHistory> oldest = List.of(undo, redo, cartographyUndo, cartographyRedo).stream()
                    .filter(history -> !history.isEmpty())
                    .min(Comparator.comparingLong(history -> history.peekLast().sequence()))
                    .orElse(null);
            // The loop stops once every deque is empty, even if the count is still above the
            // budget.
            if (oldest == null) break;
            historyBytes -= oldest.removeLast().bytes();
        }
    }
}
