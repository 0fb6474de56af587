/*
 * Reads and writes the draft position named by an EditorTarget, dispatching on its kind to the
 * matching MapDraft getter or setter. Each operation runs validate first. An index past the end of
 * the player slot list or the execution list therefore raises a translated
 * VeiledOperationException before any list access or setter call.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.server.VeiledOperationException;

public final class EditorTargets {
    private EditorTargets() {
    }

    public static PositionRegion get(MapDraft draft, EditorTarget target) {
        validate(draft, target);
        return switch (target.kind()) {
            case DAY_SPAWN -> draft.daySpawn();
            case MEETING_AREA -> draft.meetingArea();
            case HOUSE -> draft.playerSlots().get(target.index()).house();
            case SEAT -> draft.playerSlots().get(target.index()).meetingSeat();
            case EXECUTION -> draft.executionPositions().get(target.index());
        };
    }

    public static void set(
            MapDraft draft,
            EditorTarget target,
            PositionRegion region) {
        validate(draft, target);
        switch (target.kind()) {
            case DAY_SPAWN -> draft.setDaySpawn(region);
            case MEETING_AREA -> draft.setMeetingArea(region);
            case HOUSE -> draft.setSlotHouse(target.index(), region);
            case SEAT -> draft.setSlotMeetingSeat(target.index(), region);
            case EXECUTION -> draft.setExecutionPosition(target.index(), region);
        }
    }

    public static boolean exists(MapDraft draft, EditorTarget target) {
        try {
            validate(draft, target);
            return true;
        } catch (VeiledOperationException ignored) {
            return false;
        }
    }

    /**
     * Only the upper bound is checked here, because EditorTarget's constructor already rejects
     * negative indexes; DAY_SPAWN and MEETING_AREA always pass.
     */
    private static void validate(MapDraft draft, EditorTarget target) {
        switch (target.kind()) {
            case HOUSE, SEAT -> {
                // HOUSE and SEAT both index playerSlots: with 3 slots, index 3 fails and index 2
                // passes.
                if (target.index() >= draft.playerSlots().size()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.map.player_slot_missing",
                            target.index());
                }
            }
            case EXECUTION -> {
                if (target.index() >= draft.executionPositions().size()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.map.execution_position_missing",
                            target.index());
                }
            }
            case DAY_SPAWN, MEETING_AREA -> {
            }
        }
    }
}
