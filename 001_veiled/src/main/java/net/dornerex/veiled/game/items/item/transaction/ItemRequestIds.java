package net.dornerex.veiled.game.items.item.transaction;

import java.util.UUID;

/// Creates time-ordered (version 7) request identifiers.
public final class ItemRequestIds {

    static final long RETENTION_MILLIS = 120_000L;
    static final long FUTURE_SKEW_MILLIS = 30_000L;

    /**
     * Wall time is sampled once and later times add elapsed nanoTime, so timestamps never go
     * backwards when the system clock is changed.
     */
    private static final long TIME_ORIGIN = System.currentTimeMillis();
    private static final long NANO_ORIGIN = System.nanoTime();

    private ItemRequestIds() {}

    /// Monotonic millisecond time embedded in timed request identifiers.
    public static long nowMillis() {
        return TIME_ORIGIN + (System.nanoTime() - NANO_ORIGIN) / 1_000_000L;
    }

    public static UUID create() {
        return createAt(nowMillis());
    }

    public static UUID createAt(long timestamp) {
        UUID random = UUID.randomUUID();
        // The timestamp fills the top 48 bits and version 7 the next 4. The low 12 bits of the
        // high word and the whole low word, including the variant, come from a random UUID.
        long timeAndVersion = (timestamp << 16) | 0x7000L;
        return new UUID(
                timeAndVersion | (random.getMostSignificantBits() & 0x0fffL),
                random.getLeastSignificantBits());
    }

    public static boolean timed(UUID id) {
        // randomUUID supplies a variant-2 low word, so ids from createAt pass this check.
        return id != null && id.version() == 7 && id.variant() == 2;
    }

    /// Returns only timed request identifiers issued inside the retention window, allowing limited future skew.
    public static boolean retained(UUID id, long watermarkMillis) {
        if (!timed(id)) {
            return false;
        }
        long issuedAt = issuedAt(id);
        // For example, with a watermark of 1,000,000 an id is retained if issued after 880,000 and
        // no later than 1,030,000.
        return issuedAt > watermarkMillis - RETENTION_MILLIS
                && issuedAt <= watermarkMillis + FUTURE_SKEW_MILLIS;
    }

    /// Detects request identifiers too old to be retained.
    public static boolean expired(UUID id, long watermarkMillis) {
        // Unlike retained, this skips the timed check, so the top 48 bits of any UUID are read as
        // a time.
        return issuedAt(id) <= watermarkMillis - RETENTION_MILLIS;
    }

    static long issuedAt(UUID id) {
        // Reverses the shift in createAt; the unsigned shift keeps the top bit from being
        // sign-extended.
        return id.getMostSignificantBits() >>> 16;
    }
}
