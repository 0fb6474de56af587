/*
 * Lists four kinds of map position: free, house, meeting seat and execution slot.
 */
package net.dornerex.veiled.map;

public enum PositionKind { FREE, HOUSE, MEETING_SEAT, EXECUTION_SLOT }
