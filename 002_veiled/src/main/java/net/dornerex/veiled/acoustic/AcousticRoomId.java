/*
 * Wraps an integer room number so rooms compare by value in maps and sets.
 */
package net.dornerex.veiled.acoustic;

public record AcousticRoomId(int value) {}
