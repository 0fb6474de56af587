/*
 * Renders a PerformanceSnapshot in two ways. summary builds readable lines filtered by a name
 * prefix, and write serializes the whole snapshot with Gson into a new JSON file. Both walk every
 * PerformanceStage and read its execution, queue-wait and wall metrics straight from the snapshot
 * maps. Each map therefore needs an entry for every stage, or a NullPointerException follows.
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

/** Formats performance snapshots as text summaries and JSON report files. */
public final class PerformanceReportWriter {
	private PerformanceReportWriter() {
	}

	public static List<String> summary(PerformanceSnapshot snapshot, String prefix) {
		var lines = new ArrayList<String>();
		for (var stage : PerformanceStage.values()) {
			var execution = snapshot.execution().get(stage);
			// A stage is skipped when its name lacks the prefix or when all three of its metrics
			// are empty. Because && binds tighter than ||, the three count checks form one group.
			if (!stage.name().startsWith(prefix)
			                || execution.count() == 0 && snapshot.queueWait().get(stage).count() == 0
			                && snapshot.wall().get(stage).count() == 0) {
				continue;
			}
			// For example, 4 executions totalling 10,000,000 ns print total=10.00ms and
			// mean=2.500ms. Math.max keeps the mean at zero instead of dividing by zero when only
			// queue or wall time was seen.
			lines.add(String.format(Locale.ROOT,
			                "%s count=%d total=%.2fms mean=%.3fms max=%.3fms p50<=%.3fms p95<=%.3fms"
			                                + " queue=%.2fms wall=%.2fms",
			                stage,
			                execution.count(),
			                execution.totalNanos() / 1_000_000.0,
			                execution.totalNanos() / 1_000_000.0 / Math.max(1, execution.count()),
			                execution.maximumNanos() / 1_000_000.0,
			                execution.percentile(.5) / 1_000_000.0,
			                execution.percentile(.95) / 1_000_000.0,
			                snapshot.queueWait().get(stage).totalNanos() / 1_000_000.0,
			                snapshot.wall().get(stage).totalNanos() / 1_000_000.0));
		}
		// Counters appear sorted by key, with zero values left out. Gauges below are listed
		// whatever their value.
		snapshot.counters().entrySet().stream().sorted(Map.Entry.comparingByKey())
		                .filter(entry -> entry.getKey().name().startsWith(prefix) && entry.getValue() != 0).forEach(entry -> lines.add(entry.getKey() + "=" + entry.getValue()));
		snapshot.gauges().entrySet().stream().sorted(Map.Entry.comparingByKey())
		                .filter(entry -> entry.getKey().name().startsWith(prefix)).forEach(entry -> lines.add(entry.getKey() + "=" + entry.getValue()));
		// The placeholder means callers always get at least one line.
		if (lines.isEmpty()) {
			lines.add("No observations recorded.");
		}
		return List.copyOf(lines);
	}

	public static Path write(Path directory, PerformanceSnapshot snapshot) throws IOException {
		Files.createDirectories(directory);
		// The epoch-millisecond time plus a random UUID keeps names distinct even for writes
		// within the same millisecond.
		var target = directory.resolve("performance-" + Instant.now().toEpochMilli() + "-" + UUID.randomUUID() + ".json");
		var json = new GsonBuilder().setPrettyPrinting().create();
		// Each stage row repeats the three totals at top level beside the full metric objects.
		record StageReport(PerformanceStage stage, long wallDurationNanos, long executionDurationNanos,
		                long queueWaitNanos, PerformanceSnapshot.Metric execution,
		                PerformanceSnapshot.Metric queueWait, PerformanceSnapshot.Metric wall) {
		}
		var stages = Arrays.stream(PerformanceStage.values()).map(stage -> new StageReport(stage,
		                snapshot.wall().get(stage).totalNanos(), snapshot.execution().get(stage).totalNanos(),
		                snapshot.queueWait().get(stage).totalNanos(), snapshot.execution().get(stage),
		                snapshot.queueWait().get(stage), snapshot.wall().get(stage))).toList();
		// Map.of has no fixed iteration order, so the order of top-level JSON keys can vary
		// between runs. It also rejects null values, so every snapshot accessor used here must
		// return non-null.
		var report = Map.of("formatVersion", 1,
		                "createdAt", Instant.now().toString(),
		                "stages", stages,
		                "startups", snapshot.startups(),
		                "counters", snapshot.counters(),
		                "publications", snapshot.publications(),
		                "gauges", snapshot.gauges());
		// Files.newBufferedWriter writes UTF-8 by default. try-with-resources closes the writer
		// even when serialization throws.
		try (var writer = Files.newBufferedWriter(target)) {
			json.toJson(report, writer);
		}
		return target;
	}

}
