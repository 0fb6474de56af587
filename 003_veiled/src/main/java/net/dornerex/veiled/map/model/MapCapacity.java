/*
 * Static helpers that size a match against a map: execution slots are capped by the map's
 * execution positions, and player support compares counts against player slots.
 */
package net.dornerex.veiled.map.model;

import net.dornerex.veiled.config.model.GameConfig;

public final class MapCapacity {
    private MapCapacity() {
    }

    public static int executionSlots(MapDefinition map, GameConfig config) {
        return Math.min(config.configuredExecutionSlots(), map.executionPositions().size());
    }

    public static boolean supportsPlayers(MapDefinition map, int players) {
        return map.playerSlots().size() >= players;
    }
}
