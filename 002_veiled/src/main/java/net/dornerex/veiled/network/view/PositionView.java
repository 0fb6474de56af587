/*
 * A position the viewer is required to reach: its kind, level and coordinates, its radius, the
 * ticks left to arrive, and whether the viewer is already there.
 */
package net.dornerex.veiled.network.view;

import net.dornerex.veiled.map.PositionKind;

public record PositionView(PositionKind kind, String levelId, double x, double y, double z,
                           double radius, long arrivalTicksRemaining, boolean atRequiredPosition) {

}
