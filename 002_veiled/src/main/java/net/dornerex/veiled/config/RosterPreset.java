package net.dornerex.veiled.config;

import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.game.role.RosterCounts;

/** A roster recommendation or explicit mapping for supported player counts. */
public record RosterPreset(String id,
                           PresetMode mode,
                           Map<Integer, RosterCounts> countsByPlayerCount,
                           Set<String> configuredRoleIds,
                           int minimumStability) {
    /**
     * Copies make the record immutable; copyOf rejects a null map or set and null keys, values or
     * elements.
     */
    public RosterPreset {
        countsByPlayerCount = Map.copyOf(countsByPlayerCount);
        configuredRoleIds = Set.copyOf(configuredRoleIds);
    }

    /** Creates an explicit preset. */
    public RosterPreset(String id, Map<Integer, RosterCounts> counts, Set<String> roles) {
        // Same result as explicit().
        this(id, PresetMode.EXPLICIT, counts, roles, 0);
    }

    /** Creates a fixed, hand-authored mapping. */
    public static RosterPreset explicit(String id, Map<Integer, RosterCounts> counts,
                                        Set<String> roles) {
        return new RosterPreset(id, PresetMode.EXPLICIT, counts, roles, 0);
    }

    /** Creates an automatic recommendation to be filtered by the role roster. */
    public static RosterPreset auto(String id, Map<Integer, RosterCounts> counts,
                                    int minimumStability, Set<String> supplements) {
        // For AUTO presets the supplement set is stored in configuredRoleIds.
        return new RosterPreset(id, PresetMode.AUTO, counts, supplements, minimumStability);
    }

    /** Returns whether the preset defines a mapping for a player count. */
    public boolean supports(int playerCount) {
        // Only exact keys count; a gap between supported counts is not filled from neighbouring
        // rows.
        return countsByPlayerCount.containsKey(playerCount);
    }

    /** Returns the raw base composition for a supported player count. */
    public RosterCounts countsFor(int playerCount) {
        RosterCounts counts = countsByPlayerCount.get(playerCount);
        if (counts == null) {
            throw new IllegalArgumentException("Preset " + id + " does not support "
                    + playerCount + " players");
        }
        return counts;
    }

    public int minimumPlayers() {
        // An empty mapping reports 0 for both the minimum and the maximum.
        return countsByPlayerCount.keySet().stream().min(Integer::compareTo).orElse(0);
    }

    public int maximumPlayers() {
        return countsByPlayerCount.keySet().stream().max(Integer::compareTo).orElse(0);
    }
}
