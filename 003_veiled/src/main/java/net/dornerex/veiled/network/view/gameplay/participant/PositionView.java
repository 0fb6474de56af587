/*
 * Describes a required spot as a level, coordinates and radius, plus an arrival countdown and
 * whether the player is there.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import net.dornerex.veiled.map.model.position.PositionKind;

public record PositionView(
    PositionKind kind,
    String levelId,
    double x,
    double y,
    double z,
    double radius,
    long arrivalTicksRemaining,
    boolean atRequiredPosition
) {
}
