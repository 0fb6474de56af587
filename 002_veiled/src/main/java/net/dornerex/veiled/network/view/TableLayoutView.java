/*
 * Table size given as seat count and execution slot count. Both must be zero or more, and a
 * negative value throws IllegalArgumentException.
 */
package net.dornerex.veiled.network.view;

public record TableLayoutView(int seatCount, int executionSlotCount) {
    public TableLayoutView {
        if (seatCount < 0) throw new IllegalArgumentException("Seat count cannot be negative");
        if (executionSlotCount < 0) throw new IllegalArgumentException("Execution slot count cannot be negative");
    }
}
