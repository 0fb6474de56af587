/*
 * Immutable snapshot of every editable MapDraft field, used as one undo or redo entry. Its compact
 * constructor copies both lists, so snapshots compare by content and later draft edits cannot leak
 * in.
 */
package net.dornerex.veiled.map;

import java.util.List;

import net.dornerex.veiled.config.GameConfig;

/** Complete undoable editor draft, including non-geometric document settings. */
public record MapDraftState(String displayName, CircularPlayArea playArea, VerticalPlayBounds verticalBounds,
                            PositionRegion daySpawn, List<PlayerSlot> playerSlots,
                            List<PositionRegion> executionPositions, GameConfig gameDefaults,
                            PositionRegion meetingArea) {
    public MapDraftState {
        playerSlots = List.copyOf(playerSlots);
        executionPositions = List.copyOf(executionPositions);
    }
}
