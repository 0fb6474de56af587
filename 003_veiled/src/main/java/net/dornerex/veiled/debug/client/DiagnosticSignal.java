/*
 * Signals an anomaly report carries; each lowercased name ends the anomaly fingerprint.
 */
package net.dornerex.veiled.debug.client;

public enum DiagnosticSignal {
    UNEXPECTED_SCREEN_REPAIR,
    HOST_COMPLETION_REPLACED_CHILD,
    MAP_INTENT_MISMATCH,
    PANORAMA_POSE_DISCONTINUITY
}
