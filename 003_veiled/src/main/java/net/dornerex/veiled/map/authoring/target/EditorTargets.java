package net.dornerex.veiled.map.authoring.target;

import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

/// Resolves and assigns [PositionRegion] values for [EditorTarget] selections.
public final class EditorTargets {
    private EditorTargets() {
    }

    /// Reads the region mapped to a target.
    ///
    /// @param draft the draft to read from
    /// @param target the target to resolve
    /// @return the region stored for the target
    public static PositionRegion get(MapDraft draft, EditorTarget target) {
        // Validation runs first, so a missing slot or position fails with the translated error
        // rather than an IndexOutOfBoundsException from the list.
        validate(draft, target);
        return switch (target.kind()) {
            case DAY_SPAWN -> draft.daySpawn();
            case MEETING_AREA -> draft.meetingArea();
            case HOUSE -> ((PlayerSlot) draft.playerSlots().get(target.index())).house();
            case SEAT -> ((PlayerSlot) draft.playerSlots().get(target.index())).meetingSeat();
            case EXECUTION -> (PositionRegion) draft.executionPositions().get(target.index());
        };
    }

    /// Stores a region on the field mapped to a target.
    ///
    /// @param draft the draft to mutate
    /// @param target the target to resolve
    /// @param region the region to store
    public static void set(MapDraft draft, EditorTarget target, PositionRegion region) {
        // Validation runs before any setter, so a rejected target leaves the draft untouched.
        validate(draft, target);
        switch (target.kind()) {
            case DAY_SPAWN -> draft.setDaySpawn(region);
            case MEETING_AREA -> draft.setMeetingArea(region);
            case HOUSE -> draft.setSlotHouse(target.index(), region);
            case SEAT -> draft.setSlotMeetingSeat(target.index(), region);
            case EXECUTION -> draft.setExecutionPosition(target.index(), region);
        }
    }

    /// Returns whether the draft contains the field selected by a target.
    ///
    /// @param draft the draft to inspect
    /// @param target the target to resolve
    /// @return true when the target addresses existing geometry
    public static boolean exists(MapDraft draft, EditorTarget target) {
        // This reuses validate so it agrees exactly with what get and set accept. Only the
        // translated failure is caught, so any other exception still propagates.
        try {
            validate(draft, target);
            return true;
        } catch (VeiledOperationException ignored) {
            return false;
        }
    }

    /// Rejects a target whose indexed field is absent from the draft.
    ///
    /// Only [EditorTargetKind#HOUSE], [EditorTargetKind#SEAT], and
    /// [EditorTargetKind#EXECUTION] carry an index into draft collections, so
    /// only they can address missing geometry; the single-region targets always
    /// pass. The failure surfaces as a translated error rather than an
    /// unchecked collection exception.
    ///
    /// @param draft the draft the target indexes into
    /// @param target the target to check
    private static void validate(MapDraft draft, EditorTarget target) {
        // Negative indices never reach this point because the EditorTarget constructor rejects
        // them, so only the upper bound needs checking.
        if ((target.kind() == EditorTargetKind.HOUSE || target.kind() == EditorTargetKind.SEAT)
                && target.index() >= draft.playerSlots().size())
            throw VeiledOperationException.translated("error.veiled.map.player_slot_missing", target.index());
        if (target.kind() == EditorTargetKind.EXECUTION && target.index() >= draft.executionPositions().size())
            throw VeiledOperationException.translated("error.veiled.map.execution_position_missing", target.index());
    }
}
