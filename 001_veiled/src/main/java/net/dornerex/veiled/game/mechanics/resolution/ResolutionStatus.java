/*
 * States a resolution run can report.
 */
package net.dornerex.veiled.game.mechanics.resolution;

public enum ResolutionStatus {
    STABLE,
    RUNNING,
    DEFERRED,
    WAITING_FOR_PROMPT,
    FAILED
}
