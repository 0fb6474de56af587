/*
 * Describes one nomination placement effect: its source, activation kind, whether it bypasses the
 * ordinary threshold, and a score floor offset.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.UUID;

public record BoardPlacementEffect(
        UUID source,
        String sourceAbilityId,
        ActivationKind activation,
        boolean bypassOrdinaryThreshold,
        int requiredCountFloorOffset
) {

    public enum ActivationKind {
        NOMINATION,
        BASE_YES
    }
}
