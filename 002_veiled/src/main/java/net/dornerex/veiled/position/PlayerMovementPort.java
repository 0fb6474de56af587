/*
 * Operations on a player's world position that the position code relies on: online and containment
 * checks, a remembered last valid position, and teleports.
 */
package net.dornerex.veiled.position;

import java.util.UUID;

import net.dornerex.veiled.map.PositionRegion;

public interface PlayerMovementPort {
    boolean online(UUID player);

    boolean inside(UUID player, PositionConstraint constraint);

    void rememberValidPosition(UUID player);

    void clearValidPosition(UUID player);

    void restoreLastValidPosition(UUID player, PositionRegion fallback);

    void teleport(UUID player, PositionRegion target);
}
