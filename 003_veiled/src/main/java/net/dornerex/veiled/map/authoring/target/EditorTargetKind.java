package net.dornerex.veiled.map.authoring.target;

/// Names the position region an editor target addresses.
///
/// A target pairs a kind with an index for the kinds that repeat.
public enum EditorTargetKind {
    /// The single day spawn region.
    DAY_SPAWN(false),
    /// The single meeting area region.
    MEETING_AREA(false),
    /// The house region of one player slot.
    HOUSE(true),
    /// The meeting seat region of one player slot.
    SEAT(true),
    /// One numbered execution position.
    EXECUTION(true);

    /**
     * This flag decides which index rule the EditorTarget constructor enforces, so changing it
     * changes which targets can be built.
     */
    private final boolean indexed;

    EditorTargetKind(boolean indexed) {
        this.indexed = indexed;
    }

    /// Returns whether a target carries a meaningful index.
    ///
    /// @return `true` for the repeating kinds that need an index
    public boolean indexed() {
        return indexed;
    }
}
