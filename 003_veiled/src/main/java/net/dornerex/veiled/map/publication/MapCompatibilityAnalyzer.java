/*
 * Builds a compatibility report by running match validation for a map, player count, config and
 * world state, and deriving stats from the map when one is given.
 */
package net.dornerex.veiled.map.publication;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.model.MapCapacity;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapStats;
import net.dornerex.veiled.map.validation.ValidationReport;

public final class MapCompatibilityAnalyzer {
    private final MapValidationService validation;

    public MapCompatibilityAnalyzer(MapValidationService validation) {
        this.validation = validation;
    }

    public MapCompatibilityReport analyze(MapDefinition map, int playerCount, GameConfig config, WorldState worldState) {
        // Validation runs even for a null map, so a null map still yields a report with its
        // issues.
        ValidationReport result = validation.validateMatch(map, playerCount, config, worldState);
        // Stats are null when there is no map; otherwise they take slot counts from the map and
        // config.
        MapStats stats = map == null ? null : new MapStats(map.playerSlots().size(),
                MapCapacity.executionSlots(map, config), map.revision(), map.worldTemplateId(), worldState);
        return new MapCompatibilityReport(map, stats, result);
    }
}
