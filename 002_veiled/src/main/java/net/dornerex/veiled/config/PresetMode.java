/*
 * The two preset modes, EXPLICIT and AUTO.
 */
package net.dornerex.veiled.config;

public enum PresetMode { EXPLICIT, AUTO }
