/*
 * Game phase; at night participants must share a room.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public enum AcousticMode { DAY, NIGHT }
