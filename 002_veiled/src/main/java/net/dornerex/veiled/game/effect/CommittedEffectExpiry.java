/*
 * The ways a committed effect can stop applying.
 */
package net.dornerex.veiled.game.effect;

public enum CommittedEffectExpiry {
    END_OF_ROUND,
    OWNER_DEATH,
    PERMANENT
}
