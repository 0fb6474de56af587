/*
 * The two media a location or traversed cell can have: air or water.
 */
package net.dornerex.veiled.acoustic;

public enum AcousticMedium { AIR, WATER }
