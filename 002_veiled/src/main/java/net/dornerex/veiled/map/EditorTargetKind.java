/*
 * Lists the editable target kinds, each flagged by whether it addresses one entry of a list by
 * index.
 */
package net.dornerex.veiled.map;

public enum EditorTargetKind {
    DAY_SPAWN(false),
    MEETING_AREA(false),
    HOUSE(true),
    SEAT(true),
    EXECUTION(true);

    private final boolean indexed;

    EditorTargetKind(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean indexed() {
        return indexed;
    }
}
