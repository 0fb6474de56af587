/*
 * Player-side operations PositionController needs: presence and readiness checks, constraint
 * tests, remembering and restoring a last valid position, teleporting, validating placement and
 * receiving the current PositionState.
 */
package net.dornerex.veiled.position;

import java.util.UUID;

import net.dornerex.veiled.map.model.position.PositionRegion;

public interface PlayerMovementPort {
    boolean online(UUID id);

    boolean readyForContainment(UUID id);

    boolean inside(UUID id, PositionConstraint constraint);

    void installPositionState(UUID id, PositionState state);

    void rememberValidPosition(UUID id);

    void clearValidPosition(UUID id);

    void restoreLastValidPosition(UUID id, PositionRegion fallback, CorrectionReason reason);

    void teleport(UUID id, PositionRegion target, CorrectionReason reason);

    void validatePlacement(UUID id, PositionAssignment assignment);
}
