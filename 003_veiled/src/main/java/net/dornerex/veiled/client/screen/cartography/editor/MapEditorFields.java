/*
 * Tracks unsent edits to map editor text boxes as per-key drafts and detects when the server value
 * moved underneath one. bind seeds an EditBox from its draft and registers a responder that routes
 * typing through edit. reconcile is called with each fresh server value: it drops drafts the
 * server now matches and otherwise records the new server value. Drafts outlive widget rebuilds
 * because begin clears only the widget map, while rememberFocus, focus and focusedBox carry the
 * focused key and cursor across the rebuild.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class MapEditorFields {
    record FieldDraft(String localValue, String baselineValue, String serverValue) {
        /**
         * Example: baseline 16.0 and local 20.0; if the server then reports 18.0, it moved and
         * disagrees with the local value, so this is a conflict. Had it reported 20.0, reconcile
         * would already have removed the draft.
         */
        boolean conflicted() { return !serverValue.equals(baselineValue) && !localValue.equals(serverValue); }
    }

    private final Map<String, FieldDraft> pending = new HashMap<>();
    private final Map<String, EditBox> widgets = new HashMap<>();
    private String focused;
    private int cursor;

    void rememberFocus(GuiEventListener focus) {
        // A null focus leaves the previous key and cursor untouched; focus on a widget that is not
        // a bound box clears the key.
        if (focus == null) return;
        focused = null;
        widgets.forEach((key, box) -> { if (box == focus) { focused = key; cursor = box.getCursorPosition(); } });
    }

    void begin() { widgets.clear(); }

    void bind(String key, EditBox box, String savedValue) {
        box.setValue(value(key, savedValue));
        // savedValue is captured here, so each later edit records the value the box was bound with
        // as the server value.
        box.setResponder(value -> edit(key, value, savedValue));
        widgets.put(key, box);
    }

    String value(String key, String savedValue) {
        // Reconciling first drops a draft the server has caught up with, so the box then shows the
        // saved value.
        reconcile(key, savedValue);
        FieldDraft draft = pending.get(key);
        return draft == null ? savedValue : draft.localValue();
    }

    void edit(String key, String value, String savedValue) {
        // Typing back to the saved value discards the draft; otherwise the first edit's saved
        // value stays as the baseline across later keystrokes.
        if (value.equals(savedValue)) pending.remove(key);
        else {
            FieldDraft existing = pending.get(key);
            pending.put(key, new FieldDraft(value, existing == null ? savedValue : existing.baselineValue(), savedValue));
        }
    }

    void reconcile(String key, String serverValue) {
        FieldDraft draft = pending.get(key);
        if (draft == null) return;
        if (draft.localValue().equals(serverValue)) pending.remove(key);
        else pending.put(key, new FieldDraft(draft.localValue(), draft.baselineValue(), serverValue));
    }

    Map<String, FieldDraft> conflicts() {
        TreeMap<String, FieldDraft> conflicts = new TreeMap<>();
        pending.forEach((key, draft) -> { if (draft.conflicted()) conflicts.put(key, draft); });
        return conflicts;
    }

    boolean hasPending() { return !pending.isEmpty(); }

    Set<String> pendingKeys() { return Set.copyOf(pending.keySet()); }

    List<String> pendingFieldKeys() {
        return pending.keySet().stream().sorted().toList();
    }

    int pendingCount() { return pending.size(); }

    /**
     * Publishing requires every draft to be sent and reconciled away, not merely free of
     * conflicts.
     */
    boolean canPublish() { return pending.isEmpty(); }

    boolean conflicted(String key) {
        FieldDraft draft = pending.get(key);
        return draft != null && draft.conflicted();
    }

    void acceptServer(String key) { pending.remove(key); }

    void keepLocalAndRebase(String key) {
        FieldDraft draft = pending.get(key);
        // Making the baseline equal to the server value turns conflicted() false while the local
        // value stays pending, so the next apply can send it.
        if (draft != null) pending.put(key, new FieldDraft(draft.localValue(), draft.serverValue(), draft.serverValue()));
    }

    EditBox focusedBox() {
        EditBox box = widgets.get(focused);
        // The cursor is clamped because the box's value may be shorter than when the cursor was
        // remembered.
        if (box != null) box.setCursorPosition(Math.min(cursor, box.getValue().length()));
        return box;
    }

    /**
     * Puts the cursor at the end of the draft's text, or at 0 when the key has no draft.
     */
    void focus(String key) { focused = key; cursor = pending.containsKey(key) ? pending.get(key).localValue().length() : 0; }
}
