/*
 * Keeps a single CartographyEditorForms store of drafts, plus the value map of the inspector's one
 * current draft. The Bindings from fields() open drafts in that store and record each bound key,
 * so conflictedBindings reports the keys bound since the last beginBindings. applyForm lets at
 * most one submission run at a time across all drafts, and triggers a rebuild once a submission
 * has started. tick and takeRejected pass submission progress on to the owning screen.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.minecraft.network.chat.Component;

/**
 * Owns the durable form drafts for the current page inspector and starts their one active
 * authoritative edit submission. Its field port keeps speculative text bounded without exposing
 * Minecraft widget construction to the slice facades.
 */
final class CartographyInspectorFormHost {
    /**
     * Keeps widget construction outside this class; the draft is passed along so the created field
     * can write its text back into it.
     */
    interface FieldPort {
        void add(
                CartographyEditorForms.FormDraft draft,
                String name,
                String value,
                int maxLength,
                Predicate<String> valid
        );
    }

    private final CartographyEditorForms forms = new CartographyEditorForms();
    /**
     * Tracks the one submission in flight and looks up ticket outcomes through
     * CartographyEditClient::status.
     */
    private final CartographyFormSubmissions submissions = new CartographyFormSubmissions(
            CartographyEditClient::status);
    private final FieldPort fieldPort;
    private final Function<MapEditorAction, CartographyEditClient.SubmissionTicket> submit;
    private final Consumer<String> error;
    private final Runnable rebuild;
    record BoundForm(
            CartographyEditorForms.FormKey key,
            Object baseline,
            long revision
    ) {
    }
    /**
     * Insertion order keeps conflicts listed in the order fields were bound, and binding the same
     * key again replaces its entry.
     */
    private final Map<CartographyEditorForms.FormKey, BoundForm> bindings =
            new LinkedHashMap<>();
    /**
     * clearCurrent swaps in a new map instead of clearing, so a map taken from a draft by
     * openCurrent is left as it was.
     */
    private Map<String, String> values = new HashMap<>();

    /**
     * Call at the start of each layout pass, so keys bound in an earlier pass are not reported as
     * conflicts.
     */
    void beginBindings() { bindings.clear(); }
    List<BoundForm> conflictedBindings() {
        return bindings.values().stream()
                .filter(binding -> forms.conflicted(binding.key()))
                .toList();
    }

    CartographyInspectorFormHost(
            FieldPort fieldPort,
            Function<MapEditorAction, CartographyEditClient.SubmissionTicket> submit,
            Consumer<String> error,
            Runnable rebuild
    ) {
        this.fieldPort = fieldPort;
        this.submit = submit;
        this.error = error;
        this.rebuild = rebuild;
    }

    CartographyEditorForms forms() {
        return forms;
    }

    Map<String, String> values() {
        return values;
    }

    void clearCurrent() {
        values = new HashMap<>();
    }

    /**
     * The current values become the opened draft's own value map, and the result reports whether
     * that draft conflicts.
     */
    boolean openCurrent(CartographyEditorForms.FormKey key, Object baseline, long revision) {
        values = forms.open(key, baseline, revision).values();
        return forms.conflicted(key);
    }

    boolean tick() {
        return submissions.tick(forms);
    }

    boolean takeRejected() {
        return submissions.takeRejected();
    }

    CartographyInspectorFields fields() {
        // Records the binding, then opens the draft with this baseline; every method of the
        // returned Binding works on that one draft.
        return (key, baseline, baselineRevision) -> {
            bindings.put(key, new BoundForm(key, baseline, baselineRevision));
            CartographyEditorForms.FormDraft draft = forms.open(
                    key, baseline, baselineRevision);
            return new CartographyInspectorFields.Binding() {
                @Override
                public CartographyEditorForms.FormKey key() {
                    return key;
                }

                @Override
                public String value(String name) {
                    return draft.value(name);
                }

                @Override
                public int number(String name) {
                    // Integer.parseInt and Double.parseDouble throw on text that is not a number,
                    // such as an empty field.
                    return Integer.parseInt(value(name));
                }

                @Override
                public double decimal(String name) {
                    return Double.parseDouble(value(name));
                }

                @Override
                public Map<String, String> values() {
                    return draft.values();
                }

                @Override
                public boolean pending() {
                    return draft.pending();
                }

                @Override
                public void set(String name, String value) {
                    draft.setValue(name, value);
                }

                @Override
                public void field(
                        String name,
                        String value,
                        int maxLength,
                        Predicate<String> valid
                ) {
                    fieldPort.add(draft, name, value, maxLength, valid);
                }

                @Override
                public boolean apply(MapEditorAction action, Runnable onAccepted) {
                    return applyForm(key, action, onAccepted);
                }
            };
        };
    }

    /**
     * Checks in this order: the draft exists and is not already pending; it has no conflict and
     * its object still exists, and only this failure shows an error; no other submission is
     * running and cartography is ready; and a ticket was issued. The result is true only when a
     * submission actually started, so a second apply while one is running returns false without
     * side effects.
     */
    private boolean applyForm(
            CartographyEditorForms.FormKey key,
            MapEditorAction action,
            Runnable onAccepted
    ) {
        CartographyEditorForms.FormDraft draft = forms.draft(key);
        if (draft == null || draft.pending()) {
            return false;
        }
        if (draft.conflicted() || draft.objectMissing()) {
            error.accept(Component.translatable(
                    "screen.veiled.cartography.form_conflict").getString());
            return false;
        }
        if (submissions.pending() || !ClientMapEditorState.cartographyReady()) {
            return false;
        }
        CartographyEditClient.SubmissionTicket ticket = submit.apply(action);
        if (ticket == null) {
            return false;
        }
        // The draft is marked as submitting before the tracker registers the ticket; if
        // registration fails, the draft is rejected at once and is not left marked as submitting.
        forms.beginSubmission(key, ticket);
        if (!submissions.begin(ticket, key, onAccepted)) {
            forms.reject(key);
            return false;
        }
        // Rebuilds the widgets so they show the draft's pending state.
        rebuild.run();
        return true;
    }
}
