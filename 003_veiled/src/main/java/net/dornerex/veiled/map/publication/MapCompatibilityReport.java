/*
 * Pairs a map and its stats with a validation report; it counts as compatible when that report is
 * valid.
 */
package net.dornerex.veiled.map.publication;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapStats;
import net.dornerex.veiled.map.validation.ValidationReport;

public record MapCompatibilityReport(MapDefinition map, MapStats stats, ValidationReport validation) {
    public boolean compatible() {
        return validation.valid();
    }
}
