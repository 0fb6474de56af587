/*
 * Record grouping a map's slot counts, revision, world template ID and world state.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.world.WorldState;

public record MapStats(
        int playerSlots,
        int executionSlots,
        long revision,
        String worldTemplateId,
        WorldState worldState) {
}
