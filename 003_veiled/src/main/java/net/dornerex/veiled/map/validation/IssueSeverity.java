/*
 * Two severity levels; these validators use ERROR for missing or out-of-range data and WARNING for
 * overlaps and terrain.
 */
package net.dornerex.veiled.map.validation;

public enum IssueSeverity {
    ERROR,
    WARNING
}
