/*
 * Integer constants shared by the acoustic code; IMPASSABLE equals Integer.MAX_VALUE, the same
 * value AcousticDistanceField returns for positions it lacks.
 */
package net.dornerex.veiled.acoustic;

public final class AcousticConstants {
    public static final int STEP_COST = 1;
    public static final int ROOM_BORDER_PENALTY = 5;
    public static final int MAX_HEARING_COST = 30;
    public static final int IMPASSABLE = Integer.MAX_VALUE;

    private AcousticConstants() {
    }
}
