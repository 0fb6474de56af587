/*
 * Immutable layout of a match map: play area, day spawn, meeting area, player slots and execution
 * positions.
 */
package net.dornerex.veiled.game.session.contract;

import java.util.List;

import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;

public record MatchMap(
        PlayArea playArea,
        PositionRegion daySpawn,
        List<PlayerSlot> playerSlots,
        List<PositionRegion> executionPositions,
        PositionRegion meetingArea
) {
    /**
     * List.copyOf snapshots both lists and rejects null lists or null elements.
     */
    public MatchMap {
        playerSlots = List.copyOf(playerSlots);
        executionPositions = List.copyOf(executionPositions);
    }
}
