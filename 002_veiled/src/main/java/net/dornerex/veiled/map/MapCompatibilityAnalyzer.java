/*
 * Pairs a match validation of map, player count and config with summary statistics for the same
 * map, packaged as a MapCompatibilityReport.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.world.WorldState;

/** Builds a compatibility report for a map and a lobby state. */
public final class MapCompatibilityAnalyzer {
    private final MapValidationService validation;

    public MapCompatibilityAnalyzer(MapValidationService validation) {
        this.validation = validation;
    }

    public MapCompatibilityReport analyze(
            MapDefinition map,
            int playerCount,
            GameConfig config,
            WorldState worldState) {
        ValidationReport report =
                validation.validateMatch(map, playerCount, config, worldState);
        MapStats stats = map == null
                ? null
                : new MapStats(
                map.playerSlots().size(),
                Math.min(
                        config.configuredExecutionSlots(),
                        map.executionPositions().size()),
                map.revision(),
                map.worldTemplateId(),
                worldState);
        return new MapCompatibilityReport(map, stats, report);
    }
}
