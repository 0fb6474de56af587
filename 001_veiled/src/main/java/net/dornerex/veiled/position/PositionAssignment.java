/*
 * Bundles a player's assignment: a kind, the region teleports aim at, the constraint that decides
 * whether the player counts as there, and the containment mode.
 */
package net.dornerex.veiled.position;

import java.util.Objects;

import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.map.model.position.PositionRegion;

public record PositionAssignment(
        PositionKind kind,
        PositionRegion target,
        PositionConstraint constraint,
        ContainmentMode containmentMode
) {
    public PositionAssignment {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(target);
        Objects.requireNonNull(constraint);
        Objects.requireNonNull(containmentMode);
    }
}
