/*
 * Turns a PerformanceSnapshot into readable summary lines or a pretty-printed JSON report file.
 * summary filters stages, counters and gauges by name prefix and converts nanoseconds to
 * milliseconds. write builds a report entry for every stage, including stages with no
 * observations, and writes it under a unique timestamped name.
 */
package net.dornerex.veiled.debug.performance;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PerformanceReportWriter {
    private PerformanceReportWriter() {
    }

    public static List<String> summary(PerformanceSnapshot snapshot, String prefix) {
        var lines = new ArrayList<String>();
        for (PerformanceStage stage : PerformanceStage.values()) {
            var metric = snapshot.execution().get(stage);
            // A stage is skipped when its name lacks the prefix or when all three metrics are
            // empty. Because && binds tighter than ||, the three count checks form one group. An
            // empty prefix matches every name.
            if (!stage.name().startsWith(prefix) || metric.count() == 0
                    && snapshot.queueWait().get(stage).count() == 0
                    && snapshot.wall().get(stage).count() == 0) {
                continue;
            }
            // The mean divides by at least 1, so a stage with queue or wall data but no executions
            // prints 0 instead of NaN. The percentiles are bucket upper bounds, hence the <=
            // signs.
            lines.add(String.format(Locale.ROOT,
                    "%s count=%d total=%.2fms mean=%.3fms max=%.3fms p50<=%.3fms p95<=%.3fms queue=%.2fms wall=%.2fms",
                    stage, metric.count(), metric.totalNanos() / 1_000_000.0,
                    metric.totalNanos() / 1_000_000.0 / Math.max(1, metric.count()),
                    metric.maximumNanos() / 1_000_000.0,
                    metric.percentile(0.50) / 1_000_000.0,
                    metric.percentile(0.95) / 1_000_000.0,
                    snapshot.queueWait().get(stage).totalNanos() / 1_000_000.0,
                    snapshot.wall().get(stage).totalNanos() / 1_000_000.0));
        }
        // Entries are sorted in enum declaration order. Zero counters are hidden, but gauges below
        // are printed even when zero.
        snapshot.counters().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .filter(entry -> entry.getKey().name().startsWith(prefix)
                        && entry.getValue() != 0)
                .forEach(entry -> lines.add(entry.getKey() + "=" + entry.getValue()));
        snapshot.gauges().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .filter(entry -> entry.getKey().name().startsWith(prefix))
                .forEach(entry -> lines.add(entry.getKey() + "=" + entry.getValue()));
        if (lines.isEmpty()) {
            lines.add("No observations recorded.");
        }
        return List.copyOf(lines);
    }

    public static Path write(Path directory, PerformanceSnapshot snapshot) throws IOException {
        Files.createDirectories(directory);
        // The epoch milliseconds plus a random UUID keep names distinct even for two writes in the
        // same millisecond.
        Path target = directory.resolve("performance-"
                + Instant.now().toEpochMilli()
                + "-"
                + UUID.randomUUID()
                + ".json");
        var json = new GsonBuilder().setPrettyPrinting().create();
        // This local record lets Gson write each stage's totals next to its full metrics,
        // histograms included.
        record StageReport(
                PerformanceStage stage,
                long wallDurationNanos,
                long executionDurationNanos,
                long queueWaitNanos,
                PerformanceSnapshot.Metric execution,
                PerformanceSnapshot.Metric queueWait,
                PerformanceSnapshot.Metric wall) {
        }
        var stages = Arrays.stream(PerformanceStage.values())
                .map(stage -> new StageReport(stage,
                        snapshot.wall().get(stage).totalNanos(),
                        snapshot.execution().get(stage).totalNanos(),
                        snapshot.queueWait().get(stage).totalNanos(),
                        snapshot.execution().get(stage),
                        snapshot.queueWait().get(stage),
                        snapshot.wall().get(stage))).toList();
        // Map.of has no defined iteration order, so the order of top-level keys in the JSON is not
        // fixed.
        Map<String, Object> report = Map.of(
                "formatVersion", 1,
                "createdAt", Instant.now().toString(),
                "stages", stages,
                "startups", snapshot.startups(),
                "counters", snapshot.counters(),
                "publications", snapshot.publications(),
                "gauges", snapshot.gauges());
        // Without a charset argument, newBufferedWriter writes UTF-8.
        try (var writer = Files.newBufferedWriter(target)) {
            json.toJson(report, writer);
        }
        return target;
    }
}
