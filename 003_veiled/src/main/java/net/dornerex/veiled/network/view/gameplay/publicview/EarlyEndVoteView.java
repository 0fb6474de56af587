/*
 * Holds the state of the early-end vote; inactive() gives the idle value with zero ticks.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

public record EarlyEndVoteView(boolean active, boolean canCall, long ticksRemaining) {
  public static EarlyEndVoteView inactive() {
    return new EarlyEndVoteView(false, false, 0);
  }
}
