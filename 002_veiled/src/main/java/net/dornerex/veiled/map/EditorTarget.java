/*
 * Names one editable position in a map draft by its kind and, for list-backed kinds, an index, and
 * renders it as a dotted path string.
 */
package net.dornerex.veiled.map;

/** Addresses an editable spatial field of a map draft. */
public record EditorTarget(EditorTargetKind kind, int index) {
    public EditorTarget {
        if (kind == null) {
            throw new IllegalArgumentException("Editor target kind is required");
        }
        // Indexed kinds need an index of 0 or more, and the others must use exactly 0, so each
        // single-valued target has just one representation and compares equal.
        if (kind.indexed() ? index < 0 : index != 0) {
            throw new IllegalArgumentException(
                    kind.indexed()
                            ? "Editor target index must be nonnegative"
                            : "Non-indexed editor targets must use index 0");
        }
    }

    public static EditorTarget daySpawn() {
        return new EditorTarget(EditorTargetKind.DAY_SPAWN, 0);
    }

    public static EditorTarget meetingArea() {
        return new EditorTarget(EditorTargetKind.MEETING_AREA, 0);
    }

    public String validationPath() {
        return switch (kind) {
            case DAY_SPAWN -> "daySpawn";
            case MEETING_AREA -> "meetingArea";
            // HOUSE with index 2 yields playerSlots[2].house.
            case HOUSE -> "playerSlots[" + index + "].house";
            case SEAT -> "playerSlots[" + index + "].meetingSeat";
            case EXECUTION -> "executionPositions[" + index + "]";
        };
    }
}
