/*
 * Holds per-player voting state: whether it is the viewer's turn, the ticks left and any locked
 * intent; inactive() means none of these.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

public record PrivateVoteView(
    boolean yourTurn, long ticksRemaining, VoteIntent lockedIntent) {
  public static PrivateVoteView inactive() {
    return new PrivateVoteView(false, 0, null);
  }
}
