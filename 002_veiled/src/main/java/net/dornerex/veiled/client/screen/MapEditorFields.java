/*
 * Tracks unsaved map editor field edits against server values, and remembers which field and
 * cursor had focus while the screen rebuilds its EditBoxes. rememberFocus must run before begin,
 * because begin forgets the boxes it searches; then each box is bound and focusedBox is read.
 * Publishing is allowed only when no drafts are pending.
 */
package net.dornerex.veiled.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class MapEditorFields {
    /**
     * localValue is the typed text, baselineValue is the saved value when editing began, and
     * serverValue is the latest saved value seen. Baseline a, local b and server c is a conflict;
     * server a is not.
     */
    record FieldDraft(String localValue, String baselineValue, String serverValue) {
        boolean conflicted() {
            return !serverValue.equals(baselineValue) && !localValue.equals(serverValue);
        }
    }

    private final Map<String, FieldDraft> pending = new HashMap<>();
    private final Map<String, EditBox> widgets = new HashMap<>();
    private String focused;
    private int cursor;

    void rememberFocus(GuiEventListener focus) {
        if (focus == null) {
            return;
        }
        focused = null;
        // Matches boxes by identity; a focus outside the bound boxes leaves no field focused.
        widgets.forEach((key, box) -> {
            if (box == focus) {
                focused = key;
                cursor = box.getCursorPosition();
            }
        });
    }

    void begin() {
        widgets.clear();
    }

    void bind(String key, EditBox box, String savedValue) {
        // The value is set before the responder is attached, so filling the box is not recorded as
        // an edit.
        box.setValue(value(key, savedValue));
        box.setResponder(value -> edit(key, value, savedValue));
        widgets.put(key, box);
    }

    String value(String key, String savedValue) {
        reconcile(key, savedValue);
        FieldDraft draft = pending.get(key);
        return draft == null ? savedValue : draft.localValue();
    }

    void edit(String key, String value, String savedValue) {
        if (value.equals(savedValue)) {
            pending.remove(key);
            return;
        }
        FieldDraft existing = pending.get(key);
        // Keeps the first baseline across repeated edits; only the server value follows the latest
        // saved value.
        pending.put(
                key,
                new FieldDraft(
                        value, existing == null ? savedValue : existing.baselineValue(), savedValue));
    }

    void reconcile(String key, String serverValue) {
        FieldDraft draft = pending.get(key);
        if (draft == null) {
            return;
        }
        // Drops the draft once the server holds the local text; otherwise records the new server
        // value.
        if (draft.localValue().equals(serverValue)) {
            pending.remove(key);
        } else {
            pending.put(key, new FieldDraft(draft.localValue(), draft.baselineValue(), serverValue));
        }
    }

    Map<String, FieldDraft> conflicts() {
        TreeMap<String, FieldDraft> conflicts = new TreeMap<>();
        pending.forEach(
                (key, draft) -> {
                    if (draft.conflicted()) {
                        conflicts.put(key, draft);
                    }
                });
        return conflicts;
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    Set<String> pendingKeys() {
        return Set.copyOf(pending.keySet());
    }

    List<String> pendingFieldKeys() {
        return pending.keySet().stream().sorted().toList();
    }

    int pendingCount() {
        return pending.size();
    }

    boolean canPublish() {
        return pending.isEmpty();
    }

    boolean conflicted(String key) {
        FieldDraft draft = pending.get(key);
        return draft != null && draft.conflicted();
    }

    void acceptServer(String key) {
        pending.remove(key);
    }

    void keepLocalAndRebase(String key) {
        FieldDraft draft = pending.get(key);
        if (draft != null) {
            // Rebasing on the server value clears the conflict until the server changes again.
            pending.put(
                    key, new FieldDraft(draft.localValue(), draft.serverValue(), draft.serverValue()));
        }
    }

    EditBox focusedBox() {
        EditBox box = widgets.get(focused);
        if (box != null) {
            // Clamps the remembered cursor to the new text: a cursor of 12 in abc becomes 3.
            box.setCursorPosition(Math.min(cursor, box.getValue().length()));
        }
        return box;
    }

    void focus(String key) {
        focused = key;
        // Places the cursor at the end of the draft, or at 0 when the field has none.
        cursor = pending.containsKey(key) ? pending.get(key).localValue().length() : 0;
    }
}
