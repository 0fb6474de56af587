/*
 * Enum with two constants, MODIFIABLE and FIXED, for information.
 */
package net.dornerex.veiled.game.information;

public enum InformationModificationPolicy { MODIFIABLE, FIXED }
