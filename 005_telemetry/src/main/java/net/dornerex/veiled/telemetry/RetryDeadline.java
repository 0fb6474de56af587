package net.dornerex.veiled.telemetry;

/// A monotonic deadline on the System.nanoTime scale. Persisted forms keep only the remaining
/// delay, never the nano value, which means nothing in another process.
final class RetryDeadline {
    /// The longest delay a deadline may carry: at least the largest backoff (256 s plus jitter),
    /// and the cap for rate limits and restored checkpoints.
    static final long MAX_DELAY_MILLIS = 300_000L;

    private final long deadlineNanos;

    private RetryDeadline(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    static RetryDeadline afterMillis(long millis, long nowNanos) {
        if (millis < 0 || millis > MAX_DELAY_MILLIS) throw new IllegalArgumentException("Invalid retry delay");
        return new RetryDeadline(nowNanos + millis * 1_000_000L);
    }

    /// Rounded up, so a deadline that has not passed never reads as 0.
    long remainingMillis(long nowNanos) {
        long nanos = remainingNanos(this, nowNanos);
        return nanos / 1_000_000L + (nanos % 1_000_000L == 0 ? 0 : 1);
    }

    /// A null deadline has nothing remaining. Compared by difference, so nanoTime wraparound is
    /// harmless.
    static long remainingNanos(RetryDeadline deadline, long nowNanos) {
        return deadline == null ? 0L : Math.max(0L, deadline.deadlineNanos - nowNanos);
    }

    /// The delay left until an absolute wall-clock time, clamped to [0, MAX_DELAY_MILLIS].
    static long legacyRemaining(long absoluteUnixMillis, long wallMillis) {
        return absoluteUnixMillis <= wallMillis ? 0L : Math.min(MAX_DELAY_MILLIS, absoluteUnixMillis - wallMillis);
    }

    /// The saved delay minus the wall time passed since it was saved. A clock that went back
    /// leaves the saved delay; the result never exceeds it.
    static long restoreRemaining(long savedAtMillis, long remainingMillis, long wallMillis) {
        long elapsed = Math.max(0L, wallMillis - savedAtMillis);
        return elapsed >= remainingMillis ? 0L : remainingMillis - elapsed;
    }
}
