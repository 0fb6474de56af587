/*
 * Tells the movement port why the controller moved a player.
 */
package net.dornerex.veiled.position;

public enum CorrectionReason {
    HARD_ASSIGNMENT,
    ASSIGNMENT_GRACE_EXPIRED,
    PLAY_AREA_RESTORE,
    FORCED_ASSIGNMENT
}
