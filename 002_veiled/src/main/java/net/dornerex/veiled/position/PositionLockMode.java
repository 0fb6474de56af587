/*
 * Enforcement strictness for an assignment: none, corrective or hard.
 */
package net.dornerex.veiled.position;

public enum PositionLockMode {
    NONE,
    CORRECTIVE,
    HARD
}
