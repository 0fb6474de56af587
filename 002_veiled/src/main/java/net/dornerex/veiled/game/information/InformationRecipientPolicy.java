/*
 * Three recipient policies: alive only, dead only, or either.
 */
package net.dornerex.veiled.game.information;

public enum InformationRecipientPolicy { ALIVE_ONLY, DEAD_ONLY, ALIVE_OR_DEAD }
