/*
 * Records an execution of a player with the role they held, its death batch and its origin. A
 * death batch id of -1 marks a prevented execution, and died() tests for a non-negative id. The
 * plain factories wrap an optional nomination id into an origin at the same round and tick, then
 * delegate to the WithOrigin forms.
 */
package net.dornerex.veiled.game.history.life;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.role.RoleSnapshot;

public record ExecutionRecord(
    int round,
    long tick,
    UUID player,
    RoleSnapshot executedRole,
    long deathBatchId,
    ExecutionOrigin origin) implements HistoryFact {

  public ExecutionRecord {
    Objects.requireNonNull(origin);
  }

  public boolean died() {
    return deathBatchId >= 0L;
  }

  public Long nominationId() {
    // Null when the origin carries no ballot.
    return origin.ballot() == null ? null : origin.ballot().nominationId();
  }

  public static ExecutionRecord prevented(
      int round,
      long tick,
      UUID player,
      RoleSnapshot executedRole,
      Long nominationId) {
    // For example, round 5 with nomination 12 gives a ballot reference of round 5, nomination 12;
    // a null nomination gives no ballot.
    return preventedWithOrigin(
        round,
        tick,
        player,
        executedRole,
        new ExecutionOrigin(
            round,
            tick,
            nominationId == null ? null : new BallotRef(round, nominationId)));
  }

  public static ExecutionRecord preventedWithOrigin(
      int round,
      long tick,
      UUID player,
      RoleSnapshot executedRole,
      ExecutionOrigin origin) {
    // -1 marks no death batch, so died() returns false.
    return new ExecutionRecord(round, tick, player, executedRole, -1L, origin);
  }

  public static ExecutionRecord successful(
      int round,
      long tick,
      UUID player,
      RoleSnapshot executedRole,
      long deathBatchId,
      Long nominationId) {
    return successfulWithOrigin(
        round,
        tick,
        player,
        executedRole,
        deathBatchId,
        new ExecutionOrigin(
            round,
            tick,
            nominationId == null ? null : new BallotRef(round, nominationId)));
  }

  public static ExecutionRecord successfulWithOrigin(
      int round,
      long tick,
      UUID player,
      RoleSnapshot executedRole,
      long deathBatchId,
      ExecutionOrigin origin) {
    // Any negative id throws, since it would read as prevented.
    if (deathBatchId < 0L) {
      throw new IllegalArgumentException("Successful execution requires a death batch");
    }
    return new ExecutionRecord(round, tick, player, executedRole, deathBatchId, origin);
  }
}
