/*
 * States the rule resolution coordinator reports, from stable to failed.
 */
package net.dornerex.veiled.game.resolution;

public enum ResolutionStatus {
    STABLE,
    RUNNING,
    DEFERRED,
    WAITING_FOR_PROMPT,
    FAILED
}
