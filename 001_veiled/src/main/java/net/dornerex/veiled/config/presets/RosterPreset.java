/*
 * Immutable roster preset: an id, a mode, the RosterCounts for each supported player count, a set
 * of role ids and a minimum stability. The keys of the count map decide which player counts it
 * supports.
 */
package net.dornerex.veiled.config.presets;

import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;

public record RosterPreset(
        String id,
        PresetMode mode,
        Map<Integer, RosterCounts> countsByPlayerCount,
        Set<String> configuredRoleIds,
        int minimumStability
) {
    public RosterPreset {
        // copyOf makes unmodifiable copies and throws on null entries, so later changes to the
        // caller's collections do not leak in.
        countsByPlayerCount = Map.copyOf(countsByPlayerCount);
        configuredRoleIds = Set.copyOf(configuredRoleIds);
    }

    /**
     * Same as explicit(id, counts, roles): mode EXPLICIT, stability 0.
     */
    public RosterPreset(String id, Map<Integer, RosterCounts> counts, Set<String> roles) {
        this(id, PresetMode.EXPLICIT, counts, roles, 0);
    }

    public static RosterPreset explicit(String id, Map<Integer, RosterCounts> counts, Set<String> roles) {
        return new RosterPreset(id, PresetMode.EXPLICIT, counts, roles, 0);
    }

    /**
     * The supplements argument is stored as configuredRoleIds.
     */
    public static RosterPreset auto(String id, Map<Integer, RosterCounts> counts, int minimumStability, Set<String> supplements) {
        return new RosterPreset(id, PresetMode.AUTO, counts, supplements, minimumStability);
    }

    public boolean supports(int playerCount) {
        return countsByPlayerCount.containsKey(playerCount);
    }

    public RosterCounts countsFor(int playerCount) {
        RosterCounts result = countsByPlayerCount.get(playerCount);
        if (result == null) {
            throw new IllegalArgumentException("Preset " + id + " does not support " + playerCount + " players");
        }
        return result;
    }

    public int minimumPlayers() {
        // Smallest supported count, or 0 when the map is empty; auto_standard gives 5 here and 15
        // from maximumPlayers.
        return countsByPlayerCount.keySet().stream().min(Integer::compareTo).orElse(0);
    }

    public int maximumPlayers() {
        return countsByPlayerCount.keySet().stream().max(Integer::compareTo).orElse(0);
    }
}
