/*
 * Plain value snapshot of a map's slot counts, revision, world template and world state.
 */
package net.dornerex.veiled.map.model;

import net.dornerex.veiled.infrastructure.world.WorldState;

public record MapStats(int playerSlots,
                       int executionSlots,
                       long revision,
                       String worldTemplateId,
                       WorldState worldState) {
}
