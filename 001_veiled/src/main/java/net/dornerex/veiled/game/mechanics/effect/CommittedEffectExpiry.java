/*
 * How long a committed effect lasts: round end, owner death, or always.
 */
package net.dornerex.veiled.game.mechanics.effect;

public enum CommittedEffectExpiry { END_OF_ROUND, OWNER_DEATH, PERMANENT }
