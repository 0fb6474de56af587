/*
 * Accumulates per-stage timing totals between drains. record adds one sample to arrays indexed by
 * the stage's ordinal. drain emits a Window for each stage that received samples, then zeroes the
 * arrays. Both methods lock the instance, so a drain never sees a half-applied sample.
 */
package net.dornerex.veiled.debug.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StageWindowAccumulator {
	private static final DiagnosticStage[] STAGES = DiagnosticStage.values();
	private final long[] counts = new long[STAGES.length];
	private final long[] sums = new long[STAGES.length];
	private final long[] maxima = new long[STAGES.length];
	private final long[] units = new long[STAGES.length];
	/**
	 * Each stage has sixty-four buckets indexed by bit length: 1 ns lands in bucket 1 and 1000 ns
	 * (10 bits) in bucket 10. Bucket 0 stays empty because only positive durations are recorded.
	 */
	private final long[][] buckets = new long[STAGES.length][64];

	public record Window(DiagnosticStage stage, long count, long sumNanos, long maximumNanos,
	                long units, List<Long> histogram) {
	}

	public synchronized void record(DiagnosticStage stage, long nanos, long workUnits) {
		// Null stages, zero or negative durations and negative work units are dropped without
		// error.
		if (stage == null || nanos <= 0 || workUnits < 0) {
			return;
		}
		var i = stage.ordinal();
		counts[i]++;
		sums[i] += nanos;
		maxima[i] = Math.max(maxima[i], nanos);
		units[i] += workUnits;
		// Bucket by bit length of the duration (power-of-two histogram).
		buckets[i][Math.min(63, 64 - Long.numberOfLeadingZeros(nanos))]++;
	}

	public synchronized List<Window> drain() {
		var result = new ArrayList<Window>();
		for (var stage : STAGES) {
			var i = stage.ordinal();
			if (counts[i] != 0) {
				result.add(new Window(stage, counts[i], sums[i], maxima[i], units[i],
				                Arrays.stream(buckets[i]).boxed().toList()));
			}
			// Every stage is cleared, including stages with no samples, so consecutive windows
			// never share samples.
			counts[i] = sums[i] = maxima[i] = units[i] = 0;
			Arrays.fill(buckets[i], 0);
		}
		return List.copyOf(result);
	}
}
