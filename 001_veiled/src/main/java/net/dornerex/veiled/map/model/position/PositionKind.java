/*
 * Tags the purpose of an assignment; PositionController reports it in arrival errors.
 */
package net.dornerex.veiled.map.model.position;

public enum PositionKind {
    FREE,
    HOUSE,
    MEETING_SEAT,
    EXECUTION_SLOT
}
