/*
 * Names of the gauges that PerformanceRegistry stores as latest values and reports in snapshots.
 */
package net.dornerex.veiled.debug.performance;

public enum PerformanceGauge {
    GEOMETRY_CACHE_RETAINED_SECTIONS,
    ACOUSTIC_FIELDS_PENDING,
    ACOUSTIC_FIELD_CACHE_BYTES,
    PEAK_HEAP_BYTES,
    ROSTER_FEASIBILITY_CACHE_ENTRIES,
    ROSTER_ANALYSIS_CACHE_ENTRIES
}
