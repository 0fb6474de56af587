/*
 * Owner life states a policy can name: alive only, dead only, either, or on death only.
 */
package net.dornerex.veiled.game.ability;

public enum OwnerLifePolicy {
    ALIVE_ONLY,
    DEAD_ONLY,
    ALIVE_OR_DEAD,
    ON_DEATH_ONLY
}
