/*
 * Bundles a map, its stats and its validation report; compatibility depends on the validation
 * alone.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.map.validation.ValidationReport;

public record MapCompatibilityReport(
        MapDefinition map,
        MapStats stats,
        ValidationReport validation
) {
    public boolean compatible() {
        return validation.valid();
    }
}
