/*
 * Keeps roster presets in one process-wide map keyed by id, in registration order. initialize
 * seeds three automatic presets and one explicit one when the map is empty. register adds more
 * presets and refuses an id that is already taken. get throws where find returns null, and all
 * exposes the stored presets.
 */
package net.dornerex.veiled.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.game.role.RosterCounts;

/** Registry of startup roster presets. */
public final class PresetRegistry {
    /**
     * Static and shared by every caller; insertion order decides the order that all() returns.
     */
    private static final Map<String, RosterPreset> PRESETS = new LinkedHashMap<>();

    private PresetRegistry() {
    }

    /** Registers one preset, rejecting duplicates. */
    public static void register(RosterPreset preset) {
        // putIfAbsent returns any preset already stored under the id, so a non-null result means a
        // duplicate and the first preset stays in the map.
        if (PRESETS.putIfAbsent(preset.id(), preset) != null) {
            throw new IllegalArgumentException("Duplicate preset: " + preset.id());
        }
    }

    /** Returns a required preset. */
    public static RosterPreset get(String id) {
        RosterPreset preset = find(id);
        if (preset == null) {
            throw new IllegalArgumentException("Unknown preset: " + id);
        }
        return preset;
    }

    /** Returns a preset when present, otherwise null. */
    public static RosterPreset find(String id) {
        return PRESETS.get(id);
    }

    /** Returns all registered presets. */
    public static Collection<RosterPreset> all() {
        // A live view of the map's values, not a copy, so later registrations appear in it.
        return PRESETS.values();
    }

    /** Registers the built-in roster presets idempotently. */
    public static void initialize() {
        // Any earlier registration, built-in or not, makes this return without adding the
        // built-ins, so repeat calls never hit the duplicate check.
        if (!PRESETS.isEmpty()) {
            return;
        }
        // In every built-in table the four counts sum to the player-count key, for example 9 maps
        // to 5+2+1+1. This one covers 5 to 15 players with minimum stability 3 and no supplements.
        register(RosterPreset.auto("auto_standard", Map.ofEntries(
                java.util.Map.entry(5, new RosterCounts(3, 0, 1, 1)),
                java.util.Map.entry(6, new RosterCounts(3, 1, 1, 1)),
                java.util.Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                java.util.Map.entry(8, new RosterCounts(5, 1, 1, 1)),
                java.util.Map.entry(9, new RosterCounts(5, 2, 1, 1)),
                java.util.Map.entry(10, new RosterCounts(6, 2, 1, 1)),
                java.util.Map.entry(11, new RosterCounts(7, 2, 1, 1)),
                java.util.Map.entry(12, new RosterCounts(7, 2, 2, 1)),
                java.util.Map.entry(13, new RosterCounts(8, 2, 2, 1)),
                java.util.Map.entry(14, new RosterCounts(9, 2, 2, 1)),
                java.util.Map.entry(15, new RosterCounts(10, 2, 2, 1))), 3, Set.of()));
        // Covers 6 to 12 players; its second count exceeds auto_standard's at 7, 8, 10 and 11
        // players.
        register(RosterPreset.auto("auto_burdener_heavy", Map.ofEntries(
                java.util.Map.entry(6, new RosterCounts(3, 1, 1, 1)),
                java.util.Map.entry(7, new RosterCounts(3, 2, 1, 1)),
                java.util.Map.entry(8, new RosterCounts(4, 2, 1, 1)),
                java.util.Map.entry(9, new RosterCounts(5, 2, 1, 1)),
                java.util.Map.entry(10, new RosterCounts(5, 3, 1, 1)),
                java.util.Map.entry(11, new RosterCounts(6, 3, 1, 1)),
                java.util.Map.entry(12, new RosterCounts(7, 2, 2, 1))), 3, Set.of()));
        // Covers 7 to 12 players; its third count exceeds auto_standard's at 8 through 11 players.
        register(RosterPreset.auto("auto_accomplice_heavy", Map.ofEntries(
                java.util.Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                java.util.Map.entry(8, new RosterCounts(4, 1, 2, 1)),
                java.util.Map.entry(9, new RosterCounts(5, 1, 2, 1)),
                java.util.Map.entry(10, new RosterCounts(6, 1, 2, 1)),
                java.util.Map.entry(11, new RosterCounts(6, 2, 2, 1)),
                java.util.Map.entry(12, new RosterCounts(7, 2, 2, 1))), 3, Set.of()));
        // The one explicit built-in covers 7 to 15 players and lists its allowed role ids;
        // explicit gives it minimum stability 0.
        register(RosterPreset.explicit("simple_standard", Map.ofEntries(
                java.util.Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                java.util.Map.entry(8, new RosterCounts(4, 1, 2, 1)),
                java.util.Map.entry(9, new RosterCounts(4, 2, 2, 1)),
                java.util.Map.entry(10, new RosterCounts(5, 2, 2, 1)),
                java.util.Map.entry(11, new RosterCounts(5, 2, 3, 1)),
                java.util.Map.entry(12, new RosterCounts(5, 3, 3, 1)),
                java.util.Map.entry(13, new RosterCounts(6, 3, 3, 1)),
                java.util.Map.entry(14, new RosterCounts(7, 3, 3, 1)),
                java.util.Map.entry(15, new RosterCounts(8, 3, 3, 1))),
                Set.of("washerwoman", "librarian", "investigator", "chef", "empath",
                        "fortune_teller", "undertaker", "monk", "ravenkeeper", "soldier",
                        "mayor", "advocate", "butler", "drunk", "recluse", "saint",
                        "moonchild", "poisoner", "spy", "scarlet_woman", "baron",
                        "godfather", "harridan", "imp")));
    }
}
