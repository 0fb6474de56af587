/*
 * Derives how many execution slots a match can use and whether a map has enough player slots.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.config.GameConfig;

/** Map capacity arithmetic. */
public final class MapCapacity {
    private MapCapacity() {
    }

    public static int executionSlots(MapDefinition map, GameConfig config) {
        // If the config asks for 3 slots but the map defines 2, the result is 2.
        return Math.min(
                config.configuredExecutionSlots(),
                map.executionPositions().size());
    }

    public static boolean supportsPlayers(MapDefinition map, int players) {
        return map.playerSlots().size() >= players;
    }
}
