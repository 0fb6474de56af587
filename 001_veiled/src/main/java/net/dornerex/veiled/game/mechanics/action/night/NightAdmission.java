/*
 * Tracks the locked night actions built from a frozen selection list, keyed by selection id. admit
 * keeps the selections eligible at that moment, locks and registers each one, and replaces the
 * admitted list. contains and captured look those actions up later, and commitOnce lets a caller
 * act on each selection id only once. reset empties everything between nights.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.intent.NightSelection;
import net.dornerex.veiled.game.session.state.GameSession;

// Night admission state
final class NightAdmission {
    /**
     * A later register for the same id replaces the earlier action; admit never removes entries
     * from earlier admissions.
     */
    private final Map<UUID, LockedNightAction> actions = new HashMap<>();
    // Selection ids already committed
    private final Set<UUID> committed = new HashSet<>();
    // Actions from the last admission
    private List<LockedNightAction> admitted = List.of();

    /**
     * True only when the action registered for that selection equals this one, so a differently
     * built action does not match.
     */
    boolean contains(LockedNightAction action) {
        return action.selection() != null
                && action.equals(actions.get(action.selection().selectionId()));
    }

    boolean contains(NightSelection selection, AbilityIntent intent) {
        return selection != null
                && selection.intent().equals(intent)
                && actions.containsKey(selection.selectionId());
    }

    LockedNightAction captured(NightSelection selection) {
        return actions.get(selection.selectionId());
    }

    List<LockedNightAction> admitted() {
        return admitted;
    }

    void register(NightSelection selection, LockedNightAction action) {
        actions.put(selection.selectionId(), action);
    }

    /**
     * True on the first call for a selection id, false on every later one until reset.
     */
    boolean commitOnce(LockedNightAction action) {
        return committed.add(action.selection().selectionId());
    }

    List<LockedNightAction> admit(GameSession session, List<NightSelection> frozen) {
        admitted = frozen.stream()
                .filter(selection -> selection.eligible(session))
                .map(selection -> {
                    LockedNightAction action = selection.lock(session);
                    register(selection, action);
                    return action;
                }).toList();
        return admitted;
    }

    void reset() {
        actions.clear();
        committed.clear();
        admitted = List.of();
    }
}
