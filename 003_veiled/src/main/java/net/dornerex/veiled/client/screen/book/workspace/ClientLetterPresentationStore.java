/*
 * Keeps letter presentation across screens in one process-wide instance. It holds per-letter state
 * keyed by letter id, the order in which letters were opened, the saved book position, the first
 * envelope index and cached layouts. Screens call setMatch and then reconcile with the current
 * letter models on each init, and state throws for ids that were never reconciled. A change of
 * match id, to or from null included, drops all letter state, order and caches but keeps the book
 * position; clear resets everything.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.minecraft.client.gui.Font;

public final class ClientLetterPresentationStore {
    /**
     * Where the book was left: chapter, selected entry id, and the role list and detail page
     * indices.
     */
    record BookPosition(
        RoleBookSection chapter,
        String roleId,
        int roleListPage,
        int detailPage
    ) {
    }

    private static final ClientLetterPresentationStore INSTANCE = new ClientLetterPresentationStore();

    private UUID matchId;
    private final Map<String, LetterPresentationState> states = new HashMap<>();
    /**
     * Ids of open letters, oldest first; bringOpenToFront moves an id to the end, so the last id
     * is the front letter.
     */
    private final List<String> openOrder = new ArrayList<>();
    /**
     * Null until a book position is first saved, and again after clear.
     */
    BookPosition bookPosition;
    /**
     * Reset to 0 whenever letter state is dropped.
     */
    int firstEnvelope;
    final Layouts layouts = new Layouts();

    ClientLetterPresentationStore() {
    }

    public static ClientLetterPresentationStore get() {
        return INSTANCE;
    }

    void setMatch(UUID incomingMatch) {
        // Objects.equals treats two nulls as the same match, so repeated calls with no match keep
        // the state.
        if (!Objects.equals(matchId, incomingMatch)) {
            matchId = incomingMatch;
            states.clear();
            openOrder.clear();
            firstEnvelope = 0;
            layouts.clear();
        }
    }

    /**
     * Aligns state with the given models and returns the ids seen for the first time, in model
     * order. Example: states a (open) and b (closed) with models [b, c] drops a, keeps b out of
     * the open order and returns [c], leaving the open order as [c].
     */
    List<String> reconcile(List<LetterModel> models) {
        Set<String> ids = models.stream()
            .map(LetterModel::id)
            .collect(Collectors.toSet());
        states.keySet().retainAll(ids);
        // Ids missing from the models or now closed leave the open order.
        openOrder.removeIf(id ->
            !ids.contains(id) || states.get(id).closed);

        // Open letters that lost their place in the order are appended.
        for (var model : models) {
            var state = states.get(model.id());
            if (state != null
                    && !state.closed
                    && !openOrder.contains(model.id())) {
                openOrder.add(model.id());
            }
        }
        var newlyAdded = new ArrayList<String>();
        for (var model : models) {
            var state = states.get(model.id());
            // On first sighting a state is created, reported as newly added and appended to the
            // open order.
            if (state == null) {
                state = new LetterPresentationState(false);
                states.put(model.id(), state);
                newlyAdded.add(model.id());
                openOrder.add(model.id());
            }
            // Every state, new or old, observes the latest model.
            state.observe(model);
        }
        return List.copyOf(newlyAdded);
    }

    List<String> openOrder() {
        return List.copyOf(openOrder);
    }

    /**
     * Keeps the relative order of ids already present and appends unknown ones in the order given;
     * order [a, b, c] with openIds [c, d, a] becomes [a, c, d].
     */
    List<String> reconcileOpenOrder(List<String> openIds) {
        var valid = new HashSet<>(openIds);
        openOrder.removeIf(id -> !valid.contains(id));
        for (var id : openIds) if (!openOrder.contains(id)) openOrder.add(id);
        return List.copyOf(openOrder);
    }

    void bringOpenToFront(String id) {
        // Ids not already in the order are left out rather than added.
        if (openOrder.remove(id)) openOrder.add(id);
    }

    LetterPresentationState state(String id) {
        var state = states.get(id);
        // Callers must reconcile a model before asking for its state.
        if (state == null) throw new IllegalArgumentException("Unknown letter: " + id);
        return state;
    }

    /** Letters that were never reconciled have no state to mark. */
    void markRead(LetterModel model) {
        var state = states.get(model.id());
        if (state != null) state.markRead();
    }

    public void clear() {
        matchId = null;
        states.clear();
        openOrder.clear();
        bookPosition = null;
        firstEnvelope = 0;
        layouts.clear();
    }

    /**
     * Remembers the last layout per input, so frames and rebuilds with unchanged input skip the
     * text measuring. Documents count as unchanged while key and revision hold; fonts by identity.
     */
    static final class Layouts {
        /**
         * Keys compare as records, so a change in any field, bounds or revision included, forces a
         * fresh layout.
         */
        private record RolesKey(Object document, long revision, RoleBookSection chapter, UiRect bounds, Font font) {}
        private record DetailsKey(Object document, long revision, RoleBookSection.Entry entry, UiRect bounds, Font font) {}
        private record LetterKey(LetterModel model, Font font, int width, int height) {}
        private record Cached<K, V>(K key, V value) {}

        private final RoleBookDetailRenderer detailRenderer = new RoleBookDetailRenderer();
        /**
         * Roles and details each keep only the last key, so switching chapters or entries back and
         * forth recomputes every time.
         */
        private Cached<RolesKey, List<List<RoleBookSection.Entry>>> roles;
        private Cached<DetailsKey, RoleBookDetailRenderer.Pages> details;
        /**
         * Letter caches hold one entry per letter id; a new key for the same id replaces the old
         * entry.
         */
        private final Map<String, Cached<LetterKey, LetterMeasurement>> measured = new HashMap<>();
        private final Map<String, Cached<LetterKey, LetterTextLayout.Layout>> readers = new HashMap<>();

        List<List<RoleBookSection.Entry>> roles(PublicReferenceDocument document, RoleBookSection chapter, UiRect bounds, Font font) {
            var key = new RolesKey(document.key(), document.revision(), chapter, bounds, font);
            if (roles == null || !roles.key().equals(key)) {
                var book = document.content().book();
                roles = new Cached<>(key, RoleBookRoleList.paginate(book, chapter.entries(book), bounds, font));
            }
            return roles.value();
        }

        RoleBookDetailRenderer.Pages details(PublicReferenceDocument document, RoleBookSection.Entry entry, UiRect bounds, Font font) {
            var key = new DetailsKey(document.key(), document.revision(), entry, bounds, font);
            if (details == null || !details.key().equals(key)) {
                details = new Cached<>(key, detailRenderer.paginate(font, entry, bounds));
            }
            return details.value();
        }

        LetterTextLayout.Layout reader(LetterModel model, Font font, int width) {
            // Height 0 only fills the shared key type; the reader layout depends on model, font
            // and width.
            var key = new LetterKey(model, font, width, 0);
            var cached = readers.get(model.id());
            if (cached == null || !cached.key().equals(key)) {
                cached = new Cached<>(key, LetterTextLayout.layout(model.paragraphs(), font, width));
                readers.put(model.id(), cached);
            }
            return cached.value();
        }

        LetterMeasurement measure(LetterModel model, Font font, int maxWidth, int maxHeight) {
            var key = new LetterKey(model, font, maxWidth, maxHeight);
            var cached = measured.get(model.id());
            if (cached == null || !cached.key().equals(key)) {
                cached = new Cached<>(key, LetterSizing.measure(model, font, maxWidth, maxHeight));
                measured.put(model.id(), cached);
            }
            return cached.value();
        }

        /**
         * Called on a match change and on clear, so no layout of an earlier match is reused.
         */
        void clear() {
            roles = null;
            details = null;
            measured.clear();
            readers.clear();
        }
    }
}
