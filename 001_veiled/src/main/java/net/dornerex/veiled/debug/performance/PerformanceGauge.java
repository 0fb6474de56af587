/*
 * Names the point-in-time values the performance registry holds as gauges, set directly or summed
 * over owners.
 */
package net.dornerex.veiled.debug.performance;

public enum PerformanceGauge {
    GEOMETRY_CACHE_RETAINED_SECTIONS,
    ACOUSTIC_FIELDS_PENDING,
    ACOUSTIC_FIELD_CACHE_BYTES,
    PEAK_HEAP_BYTES,
    SERVER_NEXT_TICK_PENDING,
    LOBBY_CHUNK_LOADS,
    ROSTER_FEASIBILITY_CACHE_ENTRIES,
    ROSTER_ANALYSIS_CACHE_ENTRIES
}
