/*
 * Where a player is sent, what they must stay inside, and how strictly that is enforced.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;

public record PositionAssignment(
        PositionKind kind,
        PositionRegion target,
        PositionConstraint constraint,
        PositionLockMode lockMode
) {}
