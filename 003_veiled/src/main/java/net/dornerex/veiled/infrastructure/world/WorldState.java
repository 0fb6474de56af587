package net.dornerex.veiled.infrastructure.world;

/**
 * Reports world readiness.
 */
public enum WorldState {
    /**
     * Values that templateState reports for a map definition, optionally for one purpose.
     */
    AVAILABLE,
    UNAVAILABLE,
    FAILED
}
