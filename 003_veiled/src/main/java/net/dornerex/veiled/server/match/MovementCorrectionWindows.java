/*
 * Collects movement corrections into counting windows for telemetry. record adds each correction
 * to a window keyed by context, operation, reason and night rejection, counting it and placing its
 * displacement in a histogram bucket. drain turns every window into one observation and then
 * empties the map. Both are synchronized on the class, so recording and draining never interleave.
 * At most 512 distinct keys are held between drains.
 */
package net.dornerex.veiled.server.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.position.CorrectionReason;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;

public final class MovementCorrectionWindows {
    /**
     * Corrections that share all four fields are counted together, so one context gets a separate
     * window for each operation, reason and rejection combination.
     */
    private record Key(UUID context, MinecraftMovementPort.Operation operation,
            CorrectionReason reason, MinecraftMovementPort.NightRejection rejection) {}

    private static final class Window {
        long count;
        /**
         * One more bucket than there are bounds, because the last bucket takes every displacement
         * above the largest bound.
         */
        final long[] distances = new long[DISTANCE_BOUNDS.length + 1];
    }

    private static final Map<Key, Window> windows = new HashMap<>();
    /**
     * A displacement falls into the first bucket whose bound it does not exceed. For example, 0.3
     * goes to bucket 1, 5 goes to bucket 3 and 25 goes to bucket 5.
     */
    private static final double[] DISTANCE_BOUNDS = {0.1, 0.5, 1, 5, 20};

    private MovementCorrectionWindows() {
    }

    static synchronized void record(UUID context, MinecraftMovementPort.Correction correction) {
        try {
            Key key = new Key(context, correction.operation(), correction.reason(),
                    correction.nightRejection());
            Window window = windows.get(key);
            if (window == null) {
                // When the map is full, new keys are dropped and counted in the performance
                // registry, but corrections for keys already present are still recorded.
                if (windows.size() == 512) {
                    PerformanceRegistry.shared.add(PerformanceCounter.MOVEMENT_WINDOW_DROPPED, 1);
                    return;
                }
                windows.put(key, window = new Window());
            }
            window.count++;
            int bucket = 0;
            for (double bound : DISTANCE_BOUNDS) {
                if (correction.displacement() <= bound) {
                    break;
                }
                bucket++;
            }
            window.distances[bucket]++;
        } catch (RuntimeException | LinkageError ignored) {
            // Telemetry failures are ignored.
        }
    }

    /**
     * Each drain reports only the corrections recorded since the previous drain, because the
     * windows are cleared afterwards.
     */
    public static synchronized List<TelemetryObservation> drain() {
        ArrayList<TelemetryObservation> result = new ArrayList<>();
        windows.forEach((key, window) -> {
            // The numbers are the total count plus one entry per bucket, named
            // displacement_bucket_0 to displacement_bucket_5.
            java.util.HashMap<String, Long> numbers = new java.util.HashMap<>();
            numbers.put("count", window.count);
            for (int i = 0; i < window.distances.length; ++i) {
                numbers.put("displacement_bucket_" + i, window.distances[i]);
            }
            result.add(TelemetryObservation.info("server.movement.window", Map.of(
                            "context_id", key.context().toString(),
                            "operation", key.operation().name(),
                            "reason", key.reason().name(),
                            "night_rejection", key.rejection().name(),
                            "displacement_histogram_schema", "metres_0.1_0.5_1_5_20_v1"
                    ),
                    new TelemetryNumbers(numbers, Map.of())));
        });
        windows.clear();
        return result;
    }
}
