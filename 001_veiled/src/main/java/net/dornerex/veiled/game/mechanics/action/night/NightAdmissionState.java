/*
 * Queries for whether night inputs are frozen and whether each participant's selection is locked
 * or completed.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.UUID;

public interface NightAdmissionState {
    boolean inputsFrozen();

    boolean selectionLocked(UUID participant);

    boolean immediateSelectionCompleted(UUID participant);
}
