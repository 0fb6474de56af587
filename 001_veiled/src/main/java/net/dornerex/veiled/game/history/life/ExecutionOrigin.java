/*
 * Source of an execution: round, tick and optional ballot.
 */
package net.dornerex.veiled.game.history.life;

import net.dornerex.veiled.game.history.meeting.BallotRef;

public record ExecutionOrigin(int round, long tick, BallotRef ballot) {

  public ExecutionOrigin {
    if (round < 0 || tick < 0) {
      throw new IllegalArgumentException("Invalid execution origin");
    }
    // A null ballot is allowed; a ballot from round 4 with origin round 3 throws.
    if (ballot != null && ballot.round() > round) {
      throw new IllegalArgumentException("Ballot follows execution origin");
    }
  }
}
