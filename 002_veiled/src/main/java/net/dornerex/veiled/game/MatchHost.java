/*
 * Boundary between the game and the hosting world. The session uses it to reach positions,
 * movement, the current tick, player names, day and night time control, per-participant setup,
 * reconnection and release, and per-session presentation and views. Pausing and resuming world
 * time and navigation ticking default to doing nothing, so a host overrides them only where it
 * needs them.
 */
package net.dornerex.veiled.game;

import java.util.UUID;

import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.RuntimePositionPlan;

public interface MatchHost {
    RuntimePositionPlan runtimePositions();

    PlayerMovementPort movement();

    long currentTick();

    String playerName(UUID playerId);

    void beginEvening();

    default void pauseWorldTime() {
    }

    default void resumeWorldTime() {
    }

    void freezeAtMidnight();

    void beginMorning();

    void initializeParticipant(UUID playerId, PositionRegion region);

    void prepareReconnectedParticipant(UUID playerId);

    void enforceRestrictedInventory(UUID playerId);

    void releaseParticipant(UUID playerId);

    String runtimeWorldId();

    MatchPresentation presentation(GameSession session);

    MatchViews views(GameSession session);

    default void tickNavigation(GameSession session) {
    }
}
