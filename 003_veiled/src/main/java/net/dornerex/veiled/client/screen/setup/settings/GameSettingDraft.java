/*
 * Holds the client's pending setting changes before they are sent: edited values, ids queued for
 * reset to default, and a sequence number for each touched id. edit and reset act only while the
 * editable supplier allows it. Each one takes the next number from a shared counter and runs the
 * changed callback. changes() turns the pending ids into payload changes, and submittedSequences
 * records which numbers went out. acknowledge later drops only ids whose number is unchanged, so
 * edits made after a submission stay pending. value() lays the draft over an entry view for
 * display.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;

public final class GameSettingDraft {
    /**
     * The compact constructor copies all three collections into immutable ones, so later edits to
     * the draft never change a taken snapshot.
     */
    public record Snapshot(Map<String, String> values, Set<String> dirty, Set<String> clear) {
        public Snapshot {
            values = Map.copyOf(values);
            dirty = Set.copyOf(dirty);
            clear = Set.copyOf(clear);
        }
    }

    private final Map<String, String> values = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();
    private final Set<String> clear = new HashSet<>();
    /**
     * Maps each touched id to the counter value of its latest edit or reset; sequence only ever
     * increases.
     */
    private final Map<String, Long> sequences = new HashMap<>();
    private long sequence;
    private final Runnable changed;
    private final BooleanSupplier editable;

    GameSettingDraft() {
        this(() -> {}, () -> true);
    }

    public GameSettingDraft(Runnable changed, BooleanSupplier editable) {
        this.changed = changed;
        this.editable = editable;
    }

    public void edit(String id, String value) {
        // While not editable the call is ignored entirely, and the changed callback is not run.
        if (!editable.getAsBoolean()) return;
        values.put(id, value);
        dirty.add(id);
        // An edit cancels a pending reset of the same id, so edit and reset keep dirty and clear
        // disjoint.
        clear.remove(id);
        // Example: editing a, then b, then a again leaves a at 3 and b at 2.
        sequences.put(id, ++sequence);
        changed.run();
    }

    public void reset(String id) {
        if (!editable.getAsBoolean()) return;
        values.remove(id);
        dirty.remove(id);
        // A reset drops any edited value and queues the id to return to its default.
        clear.add(id);
        sequences.put(id, ++sequence);
        changed.run();
    }

    /**
     * Unlike edit and reset, this ignores editable and runs no callback; the counter is kept, so
     * numbers issued later never repeat earlier ones.
     */
    public void clear() {
        values.clear();
        dirty.clear();
        clear.clear();
        sequences.clear();
    }

    public Snapshot snapshot() {
        return new Snapshot(values, dirty, clear);
    }

    public void restore(Snapshot snapshot) {
        clear();
        values.putAll(snapshot.values());
        dirty.addAll(snapshot.dirty());
        clear.addAll(snapshot.clear());
        // Restored ids get fresh numbers above any issued before, so an acknowledgment of an older
        // submission cannot match them.
        dirty.forEach(id -> sequences.put(id, ++sequence));
        clear.forEach(id -> sequences.put(id, ++sequence));
    }

    String value(GameSettingEntryView entry) {
        // A pending reset wins and shows the map default input.
        if (clear.contains(entry.id())) return entry.mapDefaultInputValue();
        // Otherwise the edited text is shown, or the entry's current input when the id is
        // untouched.
        return values.getOrDefault(entry.id(), entry.inputValue());
    }

    boolean changing(String id) {
        return dirty.contains(id) || clear.contains(id);
    }

    boolean invalid(String id) {
        // Only edited ids can be invalid; a pending reset never is. The definition is looked up by
        // id in the catalog.
        return dirty.contains(id) && !validInput(id, values.get(id));
    }

    public boolean valid() {
        // True when nothing is edited.
        return dirty.stream().noneMatch(this::invalid);
    }

    public boolean empty() {
        return dirty.isEmpty() && clear.isEmpty();
    }

    /**
     * Forgets all draft state for these entries without running the changed callback.
     */
    void discard(List<GameSettingEntryView> entries) {
        for (var entry : entries) {
            values.remove(entry.id());
            dirty.remove(entry.id());
            clear.remove(entry.id());
            sequences.remove(entry.id());
        }
    }

    Map<String, Long> submittedSequences() {
        return Map.copyOf(sequences);
    }

    void acknowledge(Map<String, Long> submitted) {
        submitted.forEach((id, version) -> {
            // A later edit or reset gives the id a higher number, so it stays pending. An id with
            // no number returns null here, which never equals a version, so it is skipped.
            if (!version.equals(sequences.get(id))) return;
            values.remove(id);
            dirty.remove(id);
            clear.remove(id);
            sequences.remove(id);
        });
    }

    public List<ApplyGameSettingOverridesPayload.Change> changes() {
        var result = new ArrayList<ApplyGameSettingOverridesPayload.Change>();
        // Resets come first, then edits, each sorted by id, so the list order does not depend on
        // hash set order. Resets carry the flag true and an empty value.
        clear.stream().sorted().forEach(id -> result.add(new ApplyGameSettingOverridesPayload.Change(id, true, "")));
        dirty.stream().sorted().forEach(id -> result.add(new ApplyGameSettingOverridesPayload.Change(id, false, values.get(id))));
        return List.copyOf(result);
    }

    private static boolean validInput(String id, String value) {
        return GameSettingWidgetFactory.validInput(GameSettingCatalog.require(id), value);
    }
}
