/*
 * Outcomes a startup or one of its spans can end in.
 */
package net.dornerex.veiled.debug.performance;

public enum StartupOutcome {
    COMPLETED, FAILED, TIMED_OUT, CANCELLED, STALE
}
