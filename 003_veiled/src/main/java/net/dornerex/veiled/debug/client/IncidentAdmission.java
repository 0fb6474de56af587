/*
 * Limits how many incidents are admitted, using a bucket of eight tokens refilled one per 7.5
 * seconds plus a 60-second cooldown per fingerprint, and counts occurrences and suppressions.
 * Every instance method is synchronized. Times come from the caller's nanosecond values. The
 * static fingerprint hashes the failure point, the exception class and up to eight top stack
 * frames into a long key.
 */
package net.dornerex.veiled.debug.client;

import java.util.LinkedHashMap;

public final class IncidentAdmission {
    private static final int CAPACITY = 8;
    private static final int FINGERPRINT_CAPACITY = 128;
    private static final long REFILL_NANOS = 7_500_000_000L; // one token every 7.5 seconds, capped at eight
    private static final long COOLDOWN_NANOS = 60_000_000_000L;
    private static final long EXPIRY_NANOS = 600_000_000_000L;
    /**
     * Kept in insertion order so the oldest entry comes first. Entries ten minutes old or more are
     * purged on each acquire, and at most 128 are kept.
     */
    private final LinkedHashMap<Object, Long> lastAccepted = new LinkedHashMap<>();
    private int tokens = CAPACITY;
    private long refillNanos;
    private boolean anchored;
    private long occurrences;
    private long suppressedRepeats;
    private long suppressedBudget;

    public synchronized boolean acquire(Object fingerprint, long now) {
        occurrences++;
        // The first call anchors the refill clock; the bucket starts full.
        if (!anchored) { refillNanos = now; anchored = true; }
        long elapsed = now - refillNanos;
        // Only whole periods refill, and the remainder is carried over. For example, 20 s elapsed
        // adds 2 tokens and advances refillNanos by 15 s, keeping 5 s.
        if (elapsed >= REFILL_NANOS) {
            long refilled = elapsed / REFILL_NANOS;
            tokens = (int) Math.min((long) CAPACITY, tokens + refilled);
            refillNanos += refilled * REFILL_NANOS;
        }
        lastAccepted.entrySet().removeIf(entry -> now - entry.getValue() >= EXPIRY_NANOS);
        Long previous = lastAccepted.get(fingerprint);
        // Repeats are checked before tokens, so a repeat inside its cooldown uses no token and
        // counts only as a repeat.
        if (previous != null && now - previous < COOLDOWN_NANOS) { suppressedRepeats++; return false; }
        if (tokens == 0) { suppressedBudget++; return false; }
        tokens--;
        // When the map is full and the fingerprint is new, the oldest-inserted entry is evicted.
        // Putting an existing key keeps its original position.
        if (lastAccepted.size() == FINGERPRINT_CAPACITY && previous == null)
            lastAccepted.remove(lastAccepted.keySet().iterator().next());
        lastAccepted.put(fingerprint, now);
        return true;
    }

    public synchronized long occurrences() { return occurrences; }
    public synchronized long suppressed() { return suppressedRepeats + suppressedBudget; }
    public synchronized long suppressedRepeats() { return suppressedRepeats; }
    public synchronized long suppressedBudget() { return suppressedBudget; }

    public static long fingerprint(DiagnosticFailurePoint point, Throwable failure) {
        // Line numbers are not hashed, so the same exception class at the same point with the same
        // top eight class and method names gives the same key.
        long result = 31L * point.ordinal() + failure.getClass().getName().hashCode();
        StackTraceElement[] frames = failure.getStackTrace();
        for (int i = 0; i < Math.min(8, frames.length); i++) {
            result = 31L * result + frames[i].getClassName().hashCode();
            result = 31L * result + frames[i].getMethodName().hashCode();
        }
        return result;
    }
}
