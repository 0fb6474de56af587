/*
 * Pairs an execution with the deaths it caused; the deaths list is copied.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.List;

import net.dornerex.veiled.game.history.life.ExecutionRecord;

public record ExecutionResolution(ExecutionRecord execution, List<DeathRecord> deaths) {
    public ExecutionResolution { deaths = List.copyOf(deaths); }
}
