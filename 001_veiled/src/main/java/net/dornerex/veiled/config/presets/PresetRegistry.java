/*
 * Keeps one static, insertion-ordered table of roster presets keyed by id, and fills it with the
 * built-in presets. initialize seeds three auto presets and one explicit preset, but only while
 * the table is still empty, so a second call does nothing and any preset registered earlier
 * suppresses every built-in one. register rejects an id that is already present. get throws for an
 * unknown id, while find returns null, so callers can either fail or probe.
 */
package net.dornerex.veiled.config.presets;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;

public final class PresetRegistry {
    /**
     * LinkedHashMap keeps registration order, so all() lists presets in the order they were
     * registered.
     */
    private static final Map<String, RosterPreset> PRESETS = new LinkedHashMap<>();

    private PresetRegistry() {
    }

    public static void register(RosterPreset preset) {
        // putIfAbsent keeps the first preset and returns it, so a duplicate is reported without
        // being overwritten; a null preset fails on preset.id() before anything is stored.
        if (PRESETS.putIfAbsent(preset.id(), preset) != null) {
            throw new IllegalArgumentException("Duplicate preset: " + preset.id());
        }
    }

    /**
     * Never returns null: a miss from find becomes an IllegalArgumentException naming the id.
     */
    public static RosterPreset get(String id) {
        RosterPreset preset = find(id);
        if (preset == null) {
            throw new IllegalArgumentException("Unknown preset: " + id);
        }
        return preset;
    }

    public static RosterPreset find(String id) {
        return PRESETS.get(id);
    }

    public static Collection<RosterPreset> all() {
        // Returns the map's live values view, not a copy, so presets registered later appear in
        // it.
        return PRESETS.values();
    }

    public static void initialize() {
        // A non-empty table counts as already initialised; without this guard a second call would
        // hit the duplicate check and throw.
        if (!PRESETS.isEmpty()) {
            return;
        }
        // In every entry of these four presets the four counts add up to the player-count key,
        // e.g. 6 -> 3+1+1+1 = 6 and 15 -> 10+2+2+1 = 15.
        register(RosterPreset.auto(
                "auto_standard",
                Map.ofEntries(
                        Map.entry(5, new RosterCounts(3, 0, 1, 1)),
                        Map.entry(6, new RosterCounts(3, 1, 1, 1)),
                        Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                        Map.entry(8, new RosterCounts(5, 1, 1, 1)),
                        Map.entry(9, new RosterCounts(5, 2, 1, 1)),
                        Map.entry(10, new RosterCounts(6, 2, 1, 1)),
                        Map.entry(11, new RosterCounts(7, 2, 1, 1)),
                        Map.entry(12, new RosterCounts(7, 2, 2, 1)),
                        Map.entry(13, new RosterCounts(8, 2, 2, 1)),
                        Map.entry(14, new RosterCounts(9, 2, 2, 1)),
                        Map.entry(15, new RosterCounts(10, 2, 2, 1))
                ),
                3,
                Set.of()
        ));
        // Covers 6 to 12 players only, so supports(5) is false here even though auto_standard
        // starts at 5.
        register(RosterPreset.auto(
                "auto_burdener_heavy",
                Map.ofEntries(
                        Map.entry(6, new RosterCounts(3, 1, 1, 1)),
                        Map.entry(7, new RosterCounts(3, 2, 1, 1)),
                        Map.entry(8, new RosterCounts(4, 2, 1, 1)),
                        Map.entry(9, new RosterCounts(5, 2, 1, 1)),
                        Map.entry(10, new RosterCounts(5, 3, 1, 1)),
                        Map.entry(11, new RosterCounts(6, 3, 1, 1)),
                        Map.entry(12, new RosterCounts(7, 2, 2, 1))
                ),
                3,
                Set.of()
        ));
        register(RosterPreset.auto(
                "auto_accomplice_heavy",
                Map.ofEntries(
                        Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                        Map.entry(8, new RosterCounts(4, 1, 2, 1)),
                        Map.entry(9, new RosterCounts(5, 1, 2, 1)),
                        Map.entry(10, new RosterCounts(6, 1, 2, 1)),
                        Map.entry(11, new RosterCounts(6, 2, 2, 1)),
                        Map.entry(12, new RosterCounts(7, 2, 2, 1))
                ),
                3,
                Set.of()
        ));
        // Explicit presets list their allowed role ids and get minimum stability 0; the auto
        // presets above pass 3 and an empty supplement set.
        register(RosterPreset.explicit(
                "simple_standard",
                Map.ofEntries(
                        Map.entry(7, new RosterCounts(4, 1, 1, 1)),
                        Map.entry(8, new RosterCounts(4, 1, 2, 1)),
                        Map.entry(9, new RosterCounts(4, 2, 2, 1)),
                        Map.entry(10, new RosterCounts(5, 2, 2, 1)),
                        Map.entry(11, new RosterCounts(5, 2, 3, 1)),
                        Map.entry(12, new RosterCounts(5, 3, 3, 1)),
                        Map.entry(13, new RosterCounts(6, 3, 3, 1)),
                        Map.entry(14, new RosterCounts(7, 3, 3, 1)),
                        Map.entry(15, new RosterCounts(8, 3, 3, 1))
                ),
                Set.of(
                        "washerwoman",
                        "librarian",
                        "investigator",
                        "chef",
                        "empath",
                        "fortune_teller",
                        "undertaker",
                        "monk",
                        "ravenkeeper",
                        "soldier",
                        "mayor",
                        "advocate",
                        "butler",
                        "drunk",
                        "recluse",
                        "saint",
                        "moonchild",
                        "poisoner",
                        "spy",
                        "scarlet_woman",
                        "baron",
                        "godfather",
                        "harridan",
                        "imp"
                )
        ));
    }
}
