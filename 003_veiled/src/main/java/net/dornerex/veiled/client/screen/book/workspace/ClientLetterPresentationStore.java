package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Single shared store of letter presentation state, outliving any one screen. All state belongs to
 * one match.
 */
public final class ClientLetterPresentationStore {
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
    private final List<String> openOrder = new ArrayList<>();
    BookPosition bookPosition;
    int firstEnvelope;

    ClientLetterPresentationStore() {
    }

    public static ClientLetterPresentationStore get() {
        return INSTANCE;
    }

    /**
     * A different id, including a change to or from null, drops all letter states, the open order
     * and the envelope scroll. The same id keeps them.
     */
    void setMatch(UUID incomingMatch) {
        if (!Objects.equals(matchId, incomingMatch)) {
            matchId = incomingMatch;
            states.clear();
            openOrder.clear();
            firstEnvelope = 0;
        }
    }

    /**
     * Drops state for letters no longer modelled and rebuilds openOrder. Returns new ids in model
     * order; they are also appended to openOrder.
     */
    List<String> reconcile(List<LetterModel> models) {
        Set<String> ids = models.stream()
            .map(LetterModel::id)
            .collect(Collectors.toSet());
        states.keySet().retainAll(ids);
        openOrder.removeIf(id ->
            !ids.contains(id) || states.get(id).closed);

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
            if (state == null) {
                state = new LetterPresentationState(false);
                states.put(model.id(), state);
                newlyAdded.add(model.id());
                openOrder.add(model.id());
            }
            state.observe(model);
        }
        return List.copyOf(newlyAdded);
    }

    /**
     * Copy in stacking order: index 0 is oldest and the last entry is front-most.
     */
    List<String> openOrder() {
        return List.copyOf(openOrder);
    }

    List<String> reconcileOpenOrder(List<String> openIds) {
        var valid = new HashSet<>(openIds);
        openOrder.removeIf(id -> !valid.contains(id));
        for (var id : openIds) if (!openOrder.contains(id)) openOrder.add(id);
        return List.copyOf(openOrder);
    }

    void bringOpenToFront(String id) {
        // Moves an id to the front-most end; ids not in the order are ignored.
        if (openOrder.remove(id)) openOrder.add(id);
    }

    LetterPresentationState state(String id) {
        var state = states.get(id);
        // Every id must have gone through reconcile first.
        if (state == null) throw new IllegalArgumentException("Unknown letter: " + id);
        return state;
    }

    public void clear() {
        matchId = null;
        states.clear();
        openOrder.clear();
        // Unlike setMatch, this also forgets the saved book position.
        bookPosition = null;
        firstEnvelope = 0;
    }
}
