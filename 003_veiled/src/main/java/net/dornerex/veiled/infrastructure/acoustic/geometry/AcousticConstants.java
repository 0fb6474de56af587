/*
 * Shared acoustic path costs: one step costs 1, a border or non-trapdoor portal adds 5, and
 * IMPASSABLE marks a blocked edge.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

public final class AcousticConstants {
    public static final int STEP_COST = 1;
    public static final int ROOM_BORDER_PENALTY = 5;
    public static final int MAX_HEARING_COST = 30;
    public static final int IMPASSABLE = Integer.MAX_VALUE;

    private AcousticConstants() {
    }
}
