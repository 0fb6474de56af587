/*
 * Chooses day or night behaviour for medium lookup and traversal cost.
 */
package net.dornerex.veiled.acoustic;

public enum AcousticMode { DAY, NIGHT }
