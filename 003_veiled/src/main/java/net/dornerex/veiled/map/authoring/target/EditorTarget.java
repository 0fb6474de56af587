package net.dornerex.veiled.map.authoring.target;

/// Addresses one editable position region inside a map draft.
///
/// A target pairs the region `kind` with an `index` for the indexed kinds.
public record EditorTarget(EditorTargetKind kind, int index) {
    /// Validates the target shape.
    ///
    /// An indexed kind requires a nonnegative index, whereas every other kind
    /// carries index `0`.
    public EditorTarget {
        if (kind == null) {
            throw new IllegalArgumentException("Editor target kind is required");
        }
        // Indexed kinds reject negatives, and single-region kinds must carry exactly 0. This keeps
        // record equality meaningful: there is only one equal value per single region.
        if (kind.indexed() ? index < 0 : index != 0) {
            throw new IllegalArgumentException(kind.indexed()
                    ? "Editor target index must be nonnegative" : "Non-indexed editor targets must use index 0");
        }
    }

    /// Returns the target of the day spawn region.
    ///
    /// @return a target for the `daySpawn` position field
    public static EditorTarget daySpawn() {
        return new EditorTarget(EditorTargetKind.DAY_SPAWN, 0);
    }

    /// Returns the target of the meeting area.
    ///
    /// @return a target for the `meetingArea` position field
    public static EditorTarget meetingArea() {
        return new EditorTarget(EditorTargetKind.MEETING_AREA, 0);
    }

    /// Returns the dotted path of this target in a map draft.
    ///
    /// The path is the validation address of the target
    /// (e.g. `playerSlots[3].meetingSeat`).
    ///
    /// @return the dotted draft path of this target
    public String validationPath() {
        // This switch covers every kind without a default, so adding a kind breaks compilation
        // here. Each path must also be parsed back by EditorTargetProjection, or the target will
        // not round-trip.
        return switch (kind) {
            case DAY_SPAWN -> "daySpawn";
            case MEETING_AREA -> "meetingArea";
            case HOUSE -> "playerSlots[" + index + "].house";
            case SEAT -> "playerSlots[" + index + "].meetingSeat";
            case EXECUTION -> "executionPositions[" + index + "]";
        };
    }
}
