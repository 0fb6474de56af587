/*
 * Wraps an int as a typed room identifier with value-based equality.
 */
package net.dornerex.veiled.spatial.geometry;

public record AcousticRoomId(int value) {
}
