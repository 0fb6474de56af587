/*
 * An effect attached to a nomination that can bypass the ordinary passing threshold or raise the
 * floor of the placement score.
 */
package net.dornerex.veiled.game.meeting;

import java.util.UUID;

public record BoardPlacementEffect(
        UUID source,
        String sourceAbilityId,
        ActivationKind activation,
        boolean bypassOrdinaryThreshold,
        int requiredCountFloorOffset
) {
    public enum ActivationKind {NOMINATION, BASE_YES}
}
