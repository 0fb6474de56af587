/*
 * Size, count and timing bounds for the telemetry pipeline, with defaults() giving the standard
 * values such as 128 queued items, a 32 MiB outbox, 2 MiB items and 30 attempts.
 */
package net.dornerex.veiled.telemetry;

import java.util.concurrent.TimeUnit;

public record TelemetryLimits(int queueItems, int outboxItems, long outboxBytes, int itemBytes, long retentionMillis, int maxAttempts, long intervalMillis, int timeoutMillis, long shutdownMillis, long profileBytes, long profileAgeMillis, long profilePeriodMillis) {
	public static TelemetryLimits defaults() {
		return new TelemetryLimits(128, 512, 32L * 1024 * 1024, 2 * 1024 * 1024, TimeUnit.DAYS.toMillis(7), 30, TimeUnit.MINUTES.toMillis(1), 2000, 3000, 16L * 1024 * 1024, TimeUnit.MINUTES.toMillis(10), 20L);
	}
	/**
	 * The outbox must fit at least two maximum-size items, and Integer.MAX_VALUE is rejected for
	 * queueItems and itemBytes.
	 */
	public TelemetryLimits {
		if (queueItems < 1 || queueItems == Integer.MAX_VALUE || outboxItems < 2 || itemBytes < 1024 || itemBytes == Integer.MAX_VALUE || outboxBytes < 2L * itemBytes || retentionMillis < 1000 || maxAttempts < 1 || intervalMillis < 1000 || timeoutMillis < 1 || shutdownMillis < 1 || profileBytes < 1024 * 1024 || profileAgeMillis < 1000 || profilePeriodMillis < 10)
			throw new IllegalArgumentException("Invalid telemetry limits");
	}
}
