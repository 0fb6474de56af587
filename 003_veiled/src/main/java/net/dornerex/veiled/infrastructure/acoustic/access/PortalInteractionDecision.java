/*
 * Enumerates the possible outcomes of a portal interaction check.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

public enum PortalInteractionDecision {
    ALLOW,
    UNRESTRICTED,
    ACCESS_DENIED,
    NIGHT_LOCKED,
    PHASE_BLOCKED
}
