/*
 * Decides when telemetry delivery must wait, keeping a global deadline, one deadline per Sentry
 * quota category and a short pause after storage failures. response turns each server reply's
 * rate-limit header, or Retry-After on a 429, into deadlines, always keeping whichever of an old
 * and a new deadline has more time left. remainingDelayNanos then gives the longest wait that
 * applies to the categories categories() finds in an envelope. Deadlines are counted on the
 * monotonic nanos clock, and the wall clock is used only to convert to and from epoch milliseconds
 * in globalDeadline, store and restore.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryItemType;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class TelemetryDeliveryPolicy {
	/**
	 * Only these names are accepted: response drops limits for any other category, and restore
	 * reads keys for these alone.
	 */
	private static final Set<String> CATEGORIES = Set.of("error", "transaction", "attachment", "attachment_item", "session", "profile", "replay", "monitor", "default", "internal", "log_item", "log_byte", "trace_metric", "trace_metric_byte", "span");
	/**
	 * wallMillis gives epoch milliseconds, nanos a monotonic count that all deadlines are measured
	 * on, and jitter an extra delay added by backoff.
	 */
	private final LongSupplier wallMillis;
	private final LongSupplier nanos;
	private final LongSupplier jitter;
	private volatile RetryDeadline globalLimit;
	private final Map<String, RetryDeadline> categoryLimits = new HashMap<>();
	private RetryDeadline storageLimit;

	TelemetryDeliveryPolicy(LongSupplier wallMillis, LongSupplier nanos, LongSupplier jitter) {
		this.wallMillis = wallMillis;
		this.nanos = nanos;
		this.jitter = jitter;
	}

	/**
	 * Converts the global wait into an absolute epoch time, or 0 when no wait is left; for
	 * example, 4,000 ms left at wall time 1,000,000 returns 1,004,000, and addExact throws if the
	 * sum overflows.
	 */
	long globalDeadline() {
		var limit = globalLimit;
		var remaining = limit == null ? 0L : limit.remainingMillis(nanos.getAsLong());
		return remaining == 0L ? 0L : Math.addExact(wallMillis.getAsLong(), remaining);
	}

	boolean storageBlocked() {
		return RetryDeadline.remainingNanos(storageLimit, nanos.getAsLong()) != 0L;
	}

	void storageFailure() {
		// A fixed five-second pause that replaces any earlier storage pause.
		storageLimit = RetryDeadline.afterMillis(TimeUnit.SECONDS.toMillis(5), nanos.getAsLong());
	}

	void recoveryCooldown() {
		// Assigns the maximum delay directly instead of going through later(), so it replaces
		// whatever global limit was there.
		globalLimit = RetryDeadline.afterMillis(RetryDeadline.MAX_DELAY_MILLIS, nanos.getAsLong());
	}

	RetryDeadline backoff(int attempts) {
		// The base doubles per attempt up to a shift of 8, and jitter is then added; for example,
		// 3 attempts give 8,000 ms, and 8 or more attempts give 256,000 ms.
		return RetryDeadline.afterMillis(Math.min(300_000L, 1000L << Math.min(attempts, 8)) + jitter.getAsLong(), nanos.getAsLong());
	}

	/**
	 * Builds the union of quota categories over every item and returns an immutable copy.
	 */
	static Set<String> categories(SentryEnvelope envelope) {
		var categories = new HashSet<String>();
		for (var item : envelope.getItems())
			categories.addAll(quotaCategories(item.getHeader().getType()));
		return Set.copyOf(categories);
	}

	/**
	 * Attachments and logs count against two categories each, and Unknown items add none, so an
	 * envelope holding only unknown items is held back by the global deadline alone.
	 */
	private static Set<String> quotaCategories(SentryItemType type) {
		return switch (type) {
			case Event -> Set.of("error");
			case Transaction -> Set.of("transaction");
			case Attachment -> Set.of("attachment", "attachment_item");
			case Session -> Set.of("session");
			case Profile, ProfileChunk -> Set.of("profile");
			case ReplayEvent, ReplayRecording, ReplayVideo -> Set.of("replay");
			case CheckIn -> Set.of("monitor");
			case UserFeedback, Feedback -> Set.of("default");
			case ClientReport -> Set.of("internal");
			case Log -> Set.of("log_item", "log_byte");
			case TraceMetric -> Set.of("trace_metric", "trace_metric_byte");
			case Span -> Set.of("span");
			case Unknown -> Set.of();
		};
	}

	/**
	 * Returns the longest remaining wait in nanoseconds among the global limit and each given
	 * category; an empty set checks only the global limit.
	 */
	long remainingDelayNanos(Set<String> categories, long now) {
		var remaining = RetryDeadline.remainingNanos(globalLimit, now);
		for (var category : categories)
			remaining = Math.max(remaining, RetryDeadline.remainingNanos(categoryLimits.get(category), now));
		return remaining;
	}

	/**
	 * Converts seconds to whole milliseconds, capped at the maximum delay; for example, 2.5
	 * becomes 2,500. NaN, infinite and negative values throw, and callers catch that.
	 */
	private static long duration(double seconds) {
		if (!Double.isFinite(seconds) || seconds < 0D)
			throw new IllegalArgumentException("Invalid rate limit");
		return (long) Math.min(seconds * 1000D, RetryDeadline.MAX_DELAY_MILLIS);
	}

	/**
	 * On equal remaining time the incoming deadline is kept.
	 */
	private static RetryDeadline later(RetryDeadline existing, RetryDeadline incoming, long now) {
		return RetryDeadline.remainingNanos(existing, now) > RetryDeadline.remainingNanos(incoming, now) ? existing : incoming;
	}

	/**
	 * The rate header holds comma-separated entries whose first field is seconds and whose second
	 * is a semicolon list of categories, an empty list meaning global; for example, "60::x,
	 * 30:error;span" sets the global limit to 60 s and error and span to 30 s.
	 */
	void response(int code, String rate, String retryAfter) {
		var now = nanos.getAsLong();
		if (rate != null) for (var limit : rate.split(",")) {
			try {
				// The -1 limit keeps empty trailing fields, so "60:" still yields an empty
				// category field and applies globally.
				var fields = limit.trim().split(":", -1);
				if (fields.length < 2) continue;
				var incoming = RetryDeadline.afterMillis(duration(Double.parseDouble(fields[0])), now);
				if (fields[1].isEmpty())
					globalLimit = later(globalLimit, incoming, now);
				else for (var category : fields[1].split(";"))
					if (CATEGORIES.contains(category)) categoryLimits.merge(category, incoming, (a, b) -> later(a, b, now));
			} catch (IllegalArgumentException ignored) {}
		}
		// Retry-After is used only for a 429 with no rate header. It is tried first as seconds and
		// then as an RFC 1123 date, and the one-minute default stays if both parses fail.
		if (code == 429 && rate == null) {
			var delay = TimeUnit.MINUTES.toMillis(1);
			if (retryAfter != null) try {
				delay = duration(Double.parseDouble(retryAfter));
			} catch (IllegalArgumentException invalid) {
				try {
					var unix = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
					delay = RetryDeadline.legacyRemaining(unix, wallMillis.getAsLong());
				} catch (RuntimeException ignored) {}
			}
			globalLimit = later(globalLimit, RetryDeadline.afterMillis(delay, now), now);
		}
	}

	/**
	 * With no schema the old format of absolute deadlines only is read, and any schema other than
	 * "2" throws UnsupportedSchema. Every read that can throw runs before categoryLimits is
	 * cleared, so a bad checkpoint leaves the category limits unchanged.
	 */
	void restore(java.util.Properties state) {
		var schema = state.getProperty("quotaSchema");
		if (schema != null && !schema.equals("2")) throw new UnsupportedSchema();
		var savedAt = schema == null ? 0L : read(state, "quotaSavedAt", null);
		var wall = wallMillis.getAsLong();
		var now = nanos.getAsLong();
		var restored = new HashMap<String, RetryDeadline>();
		for (var category : CATEGORIES) {
			var limit = restoreLimit(state, "rate." + category, savedAt, wall, now, schema != null);
			if (limit != null) restored.put(category, limit);
		}
		globalLimit = restoreLimit(state, "rateDeadline", savedAt, wall, now, schema != null);
		categoryLimits.clear();
		categoryLimits.putAll(restored);
	}

	/**
	 * In schema 2 the absolute value must equal savedAt plus the saved remainder, or be 0 when the
	 * remainder is 0; for example, savedAt 1,000,000 and remainder 5,000 require 1,005,000. A
	 * restored nonzero wait is re-anchored to the current monotonic time, and zero becomes null.
	 */
	private static RetryDeadline restoreLimit(java.util.Properties state, String key, long savedAt, long wall, long now, boolean versioned) {
		var absolute = read(state, key, "0");
		var remaining = 0L;
		if (versioned) {
			var saved = read(state, key + ".remaining", "0");
			var expected = saved == 0L ? 0L : Math.addExact(savedAt, saved);
			if (expected != absolute) throw new IllegalArgumentException("Inconsistent quota checkpoint");
			remaining = RetryDeadline.restoreRemaining(savedAt, saved, wall);
		} else remaining = RetryDeadline.legacyRemaining(absolute, wall);
		return remaining == 0L ? null : RetryDeadline.afterMillis(remaining, now);
	}

	/**
	 * With a null fallback, a missing key makes Long.parseLong throw, so schema 2 requires
	 * quotaSavedAt.
	 */
	private static long read(java.util.Properties state, String key, String fallback) {
		long value = Long.parseLong(state.getProperty(key, fallback));
		if (value < 0L) throw new IllegalArgumentException("Negative quota checkpoint");
		return value;
	}

	/**
	 * Writes the same absolute value and remainder pairs that restoreLimit checks; categories with
	 * no entry are not written and read back as 0.
	 */
	void store(java.util.Properties state) {
		var wall = wallMillis.getAsLong();
		var now = nanos.getAsLong();
		state.setProperty("quotaSchema", "2");
		state.setProperty("quotaSavedAt", Long.toString(wall));
		storeLimit(state, "rateDeadline", globalLimit, wall, now);
		categoryLimits.forEach((category, limit) -> storeLimit(state, "rate." + category, limit, wall, now));
	}

	/**
	 * A missing or expired limit is written as 0 for both values.
	 */
	private static void storeLimit(java.util.Properties state, String key, RetryDeadline limit, long wall, long now) {
		var remaining = limit == null ? 0L : limit.remainingMillis(now);
		state.setProperty(key, Long.toString(remaining == 0L ? 0L : Math.addExact(wall, remaining)));
		state.setProperty(key + ".remaining", Long.toString(remaining));
	}

	/**
	 * A distinct subclass so callers can tell an unknown schema apart from an inconsistent or
	 * negative checkpoint.
	 */
	static final class UnsupportedSchema extends IllegalArgumentException {}
}
