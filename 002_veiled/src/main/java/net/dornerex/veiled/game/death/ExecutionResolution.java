/*
 * Result of one execution: its record, null for an already dead target, and an immutable copy of
 * the deaths.
 */
package net.dornerex.veiled.game.death;

import java.util.List;

import net.dornerex.veiled.game.history.ExecutionRecord;

public record ExecutionResolution(
        ExecutionRecord execution,
        List<DeathRecord> deaths
) {
    public ExecutionResolution {
        deaths = List.copyOf(deaths);
    }
}
