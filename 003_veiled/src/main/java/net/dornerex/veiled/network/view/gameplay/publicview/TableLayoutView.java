/*
 * Table shape given as a seat count and an execution slot count, each checked to be zero or more.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

public record TableLayoutView(int seatCount, int executionSlotCount) {
  public TableLayoutView {
    if (seatCount < 0) throw new IllegalArgumentException("Seat count cannot be negative");
    if (executionSlotCount < 0) {
      throw new IllegalArgumentException("Execution slot count cannot be negative");
    }
  }
}
