/*
 * Tracks edit drafts for cartography forms. Each draft records the server object and revision it
 * started from, the user's field values, and any submission in flight. open creates a draft once,
 * and observeServer then judges each newer server snapshot. An unchanged object only advances the
 * revision, while a changed one rebases a clean draft but marks a dirty draft conflicted.
 * keepLocal and reload resolve a conflict by rebasing with or without the local edits. A
 * submission runs beginSubmission, then accept, which removes the draft, or reject, which keeps
 * it. While pending, values are read-only and the draft cannot be discarded.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.client.editor.CartographyEditClient;

/** Explicit form drafts keep unrelated server revisions from rebuilding open editors. */
final class CartographyEditorForms {
    /**
     * Any component may be null; the palette form, for example, sets only the section.
     */
    record FormKey(String pageId, String section, String objectId) {}

    static final class FormDraft {
        /**
         * First value registered per field; dirty compares the current values against these.
         */
        private final Map<String, String> initialValues = new HashMap<>();
        private final Map<String, String> values = new HashMap<>();
        private Object baselineObject;
        private long baselineRevision;
        private boolean conflict;
        private boolean objectMissing;
        private CartographyEditClient.SubmissionTicket pending;

        private FormDraft(Object baselineObject, long baselineRevision) {
            this.baselineObject = baselineObject;
            this.baselineRevision = baselineRevision;
        }

        /**
         * With resetValues false the user's edits and initial values survive (keepLocal); with
         * true both maps are emptied so registerField refills them from the new object; either way
         * the conflict flag is cleared.
         */
        private void rebase(Object currentObject, long revision, boolean missing, boolean resetValues) {
            baselineObject = currentObject;
            baselineRevision = revision;
            if (resetValues) {
                initialValues.clear();
                values.clear();
            }
            conflict = false;
            objectMissing = missing;
        }

        /**
         * While a submission is pending, callers get a read-only view so the submitted values
         * cannot change.
         */
        Map<String, String> values() { return pending == null ? values : Collections.unmodifiableMap(values); }
        String value(String field) { return values.get(field); }
        void setValue(String field, String value) {
            if (pending != null) {
                throw new IllegalStateException("Cannot edit a pending form");
            }
            values.put(field, value);
        }
        /**
         * putIfAbsent lets the form re-register fields on every rebuild without overwriting user
         * edits or the original initial value.
         */
        void registerField(String field, String initialValue) {
            initialValues.putIfAbsent(field, initialValue);
            values.putIfAbsent(field, initialValue);
        }
        boolean pending() { return pending != null; }
        void beginSubmission(CartographyEditClient.SubmissionTicket ticket) {
            if (pending != null) {
                throw new IllegalStateException("Form already has a pending submission");
            }
            pending = Objects.requireNonNull(ticket);
        }
        void finishSubmission() { pending = null; }
        /**
         * Only registered fields count: a value set for an unregistered field never makes the
         * draft dirty.
         */
        boolean dirty() {
            return initialValues.entrySet().stream()
                    .anyMatch(entry -> !Objects.equals(entry.getValue(), values.get(entry.getKey())));
        }
        boolean conflicted() { return conflict; }
        boolean objectMissing() { return objectMissing; }
    }

    private final Map<FormKey, FormDraft> drafts = new HashMap<>();

    /**
     * An existing draft is reused and the given baseline is not stored; instead it goes through
     * observeServer like any later snapshot.
     */
    FormDraft open(FormKey key, Object baselineObject, long revision) {
        var draft = drafts.computeIfAbsent(key,
                ignored -> new FormDraft(baselineObject, revision));
        observeServer(key, baselineObject, revision);
        return draft;
    }

    FormDraft draft(FormKey key) { return drafts.get(key); }
    boolean dirty(FormKey key) { FormDraft draft = drafts.get(key); return draft != null && draft.dirty(); }
    boolean anyDirty() { return drafts.values().stream().anyMatch(FormDraft::dirty); }
    /**
     * Unlike anyDirty, this also lists clean drafts that have a submission pending.
     */
    List<FormKey> dirtyKeys() {
        return drafts.entrySet().stream().filter(entry -> entry.getValue().dirty() || entry.getValue().pending())
                .map(Map.Entry::getKey).toList();
    }
    boolean anyConflicted() { return drafts.values().stream().anyMatch(FormDraft::conflicted); }
    boolean conflicted(FormKey key) { FormDraft draft = drafts.get(key); return draft != null && draft.conflicted(); }

    void observeServer(FormKey key, Object currentObject, long revision) {
        observeServer(key, currentObject, revision, currentObject == null);
    }

    void observeServer(FormKey key, Object currentObject, long revision, boolean objectMissing) {
        var draft = drafts.get(key);
        // Pending drafts and snapshots not newer than the baseline are ignored; with baseline
        // revision 5, a snapshot at 5 is skipped and one at 6 is examined.
        if (draft == null || draft.pending() || revision <= draft.baselineRevision) return;
        if (!Objects.equals(draft.baselineObject, currentObject)) {
            // On conflict the baseline object and revision stay as they were, so later snapshots
            // are still compared with what the user started from.
            if (draft.dirty()) { draft.conflict = true; draft.objectMissing = objectMissing; }
            else draft.rebase(currentObject, revision, objectMissing, true);
        } else draft.baselineRevision = revision;
    }

    void keepLocal(FormKey key, Object currentObject, long revision) {
        var draft = require(key);
        draft.rebase(currentObject, revision, currentObject == null, false);
    }

    void reload(FormKey key, Object currentObject, long revision) {
        var draft = require(key);
        draft.rebase(currentObject, revision, currentObject == null, true);
    }

    void beginSubmission(FormKey key, CartographyEditClient.SubmissionTicket ticket) {
        require(key).beginSubmission(ticket);
    }

    /**
     * Removing the draft means the next open starts fresh from the server object.
     */
    void accept(FormKey key) { var draft = require(key); draft.finishSubmission(); drafts.remove(key); }
    void reject(FormKey key, Object currentObject, long revision, boolean objectMissing) {
        // The draft stays, and the server state reported with the rejection is observed as a new
        // snapshot, which may mark it conflicted.
        var draft = require(key); draft.finishSubmission(); observeServer(key, currentObject, revision, objectMissing);
    }
    void reject(FormKey key) { require(key).finishSubmission(); }
    /**
     * Unknown keys are ignored, but discarding a pending draft throws.
     */
    void discard(FormKey key) {
        var draft = drafts.get(key);
        if (draft == null) return;
        if (draft.pending()) {
            throw new IllegalStateException("Cannot discard a pending submission");
        }
        drafts.remove(key);
    }
    /**
     * Pending drafts are kept so that accept or reject can still find them.
     */
    void discardUnsubmitted() { drafts.entrySet().removeIf(entry -> !entry.getValue().pending()); }
    void remove(FormKey key) { discard(key); }

    private FormDraft require(FormKey key) {
        FormDraft draft = drafts.get(key);
        if (draft == null) {
            throw new IllegalStateException("Unknown cartography form: " + key);
        }
        return draft;
    }
}
