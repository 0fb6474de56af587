/*
 * Keeps per-player night input for one window in a single mutable Entry per player: choice,
 * selection, completed target, accepted decision, reservation, deadline and an automatic-pass
 * opt-out. Writers create an Entry on first use, while readers use get, so querying an unknown
 * player returns null or false without creating one. selected indexes the entries that currently
 * hold a selection and shares the same Entry objects, so clearing through it also nulls the
 * selection seen via entries.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.lunatic.DecisionOrigin;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.intent.NightChoice;
import net.dornerex.veiled.game.mechanics.action.intent.NightSelection;

final class NightInputWindow {
    private static final class Entry {
        NightChoice choice;
        NightSelection selection;
        AbilityTarget completed;
        Accepted accepted;
        boolean reserved;
        Long deadline;
        boolean automaticPassCancelled;
    }

    /**
     * Decision recorded for a player: its state, its target and the origin of the decision.
     */
    record Accepted(NightDecisionState state, AbilityTarget target, DecisionOrigin origin) {
    }

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Map<UUID, Entry> selected = new HashMap<>();

    private Entry entry(UUID player) {
        return entries.computeIfAbsent(player, ignored -> new Entry());
    }

    NightChoice choice(UUID player) {
        var entry = entries.get(player);
        return entry == null ? null : entry.choice;
    }

    void choose(UUID player, NightChoice choice) {
        // Passing drops any earlier selection so it no longer appears in selections.
        if (choice instanceof NightChoice.Passed) clearSelection(player);
        entry(player).choice = choice;
    }

    /**
     * Leaves the completed target, accepted decision, reservation and deadline untouched.
     */
    void clearChoice(UUID player) {
        clearSelection(player);
        var entry = entries.get(player);
        if (entry != null) entry.choice = null;
    }

    NightSelection selection(UUID player) {
        var entry = entries.get(player);
        return entry == null ? null : entry.selection;
    }

    void select(UUID player, NightSelection selection) {
        var entry = entry(player);
        entry.selection = selection;
        selected.put(player, entry);
    }

    void clearSelection(UUID player) {
        var entry = selected.remove(player);
        if (entry != null) entry.selection = null;
    }

    List<NightSelection> selections() {
        // Order follows the HashMap, not seat order or the order of selection.
        return selected.values().stream().map(entry -> entry.selection).toList();
    }

    void clearSelections() {
        selected.values().forEach(entry -> entry.selection = null);
        selected.clear();
    }

    AbilityTarget completed(UUID player) {
        var entry = entries.get(player);
        return entry == null ? null : entry.completed;
    }

    void complete(UUID player, AbilityTarget target) {
        entry(player).completed = target;
    }

    boolean isCompleted(UUID player) {
        return completed(player) != null;
    }

    Accepted accepted(UUID player) {
        var entry = entries.get(player);
        return entry == null ? null : entry.accepted;
    }

    void accept(UUID player, Accepted accepted) {
        entry(player).accepted = accepted;
    }

    boolean reserved(UUID player) {
        var entry = entries.get(player);
        return entry != null && entry.reserved;
    }

    /**
     * Test-and-set: returns false if the player is already reserved, so only one caller gets true
     * until release.
     */
    boolean reserve(UUID player) {
        var entry = entry(player);
        if (entry.reserved) return false;
        entry.reserved = true;
        return true;
    }

    /**
     * Returns whether a reservation was actually released; false for unknown or unreserved
     * players.
     */
    boolean release(UUID player) {
        var entry = entries.get(player);
        if (entry != null && entry.reserved) {
            entry.reserved = false;
            return true;
        }
        return false;
    }

    Long deadline(UUID player) {
        var entry = entries.get(player);
        return entry == null ? null : entry.deadline;
    }

    void deadline(UUID player, long tick) {
        entry(player).deadline = tick;
    }

    /**
     * Returns true only when a deadline was present and has been removed.
     */
    boolean removeDeadline(UUID player) {
        var entry = entries.get(player);
        if (entry != null && entry.deadline != null) {
            entry.deadline = null;
            return true;
        }
        return false;
    }

    boolean automaticPassCancelled(UUID player) {
        var entry = entries.get(player);
        return entry != null && entry.automaticPassCancelled;
    }

    /**
     * Drops the deadline and sets the flag read by automaticPassCancelled; the flag stays set
     * until clear.
     */
    void cancelAutomaticPass(UUID player) {
        var entry = entry(player);
        entry.deadline = null;
        entry.automaticPassCancelled = true;
    }

    void clear() {
        entries.clear();
        selected.clear();
    }
}
