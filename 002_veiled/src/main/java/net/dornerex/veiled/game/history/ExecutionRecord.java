/*
 * Records one execution attempt. A non-negative death batch id means the player died, and -1 marks
 * an execution that was prevented.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record ExecutionRecord(int round, long tick, UUID player, RoleSnapshot executedRole,long deathBatchId, Long nominationId) {
    public boolean died() { return deathBatchId >= 0; }
    public static ExecutionRecord prevented(int round, long tick, UUID player,RoleSnapshot executedRole, Long nominationId) {
        return new ExecutionRecord(round, tick, player, executedRole, -1, nominationId);
    }
    /**
     * Rejects negative batch ids, so a record built here always reports died() as true.
     */
    public static ExecutionRecord successful(int round, long tick, UUID player,RoleSnapshot executedRole, long deathBatchId, Long nominationId) {
        if (deathBatchId < 0) throw new IllegalArgumentException("Successful execution requires a death batch");
        return new ExecutionRecord(round, tick, player, executedRole, deathBatchId, nominationId);
    }
}
