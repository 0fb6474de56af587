package net.dornerex.veiled.client.request;

import java.time.Duration;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Single-flight time gate for a read. */
public final class ReadRetryGate {
    /**
     * Nanosecond clock. Times are compared by subtraction so wraparound still orders correctly.
     */
    private final LongSupplier clock;
    private final long interval;
    private final long deadline;
    /**
     * Bumped by restart, stop and begin, so earlier attempt tokens stop owning the gate.
     */
    private long serial;
    private long next;
    private long expires;
    private boolean enabled;
    private boolean inFlight;

    public ReadRetryGate(Duration interval, Duration deadline) {
        this(interval, deadline, System::nanoTime);
    }

    /**
     * Durations are held in nanoseconds, and zero or negative ones are rejected.
     */
    public ReadRetryGate(Duration interval, Duration deadline, LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
        this.interval = interval.toNanos();
        this.deadline = deadline.toNanos();
        if (this.interval <= 0L || this.deadline <= 0L) {
            throw new IllegalArgumentException("Positive duration required");
        }
    }

    /** Reactivates waiting, discarding any prior attempt immediately. */
    public void restart() {
        serial++;
        enabled = true;
        inFlight = false;
        // Makes the read due immediately.
        next = clock.getAsLong();
    }

    /** Deactivates retrying and orphans all outstanding replies. */
    public void stop() {
        serial++;
        enabled = false;
        inFlight = false;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean due() {
        return enabled && !inFlight && clock.getAsLong() - next >= 0L;
    }

    /** Precondition: due(). Returns a fresh token for one attempt. */
    public long begin() {
        if (!due()) throw new IllegalStateException("Read is not due");
        inFlight = true;
        // The deadline runs from the start of this attempt.
        expires = clock.getAsLong() + deadline;
        return ++serial;
    }

    public boolean owns(long attempt) {
        return enabled && inFlight && serial == attempt;
    }

    public boolean expired(long attempt) {
        return owns(attempt) && clock.getAsLong() - expires >= 0L;
    }

    /** Fails the attempt and schedules the next retry. */
    public void retry(long attempt) {
        retry(attempt, Duration.ZERO);
    }

    /** Fails the attempt and schedules the next retry no sooner than the given delay. */
    public void retry(long attempt, Duration minimumDelay) {
        // Stale or orphaned tokens are ignored. The wait is the larger of the interval and the
        // minimum delay; for example, interval 2 s with minimum 5 s waits 5 s.
        if (!owns(attempt)) return;
        inFlight = false;
        next = clock.getAsLong() + Math.max(interval, minimumDelay.toNanos());
    }
}
