/*
 * Holds fixed caps for history paging, two of which are derived from the others.
 */
package net.dornerex.veiled.network.history;

/** Size, count and rate limits for history paging. */
public final class HistoryTransportLimits {
    public static final int PAGE_BYTES = 64 * 1024;
    public static final int PAGE_ROWS = 64;
    public static final int ENTRY_BYTES = 512 * 1024;
    public static final int SCAN_ROWS = 256;
    public static final int REQUESTS_PER_TICK = 16;
    public static final int FRAGMENT_HEADER_BYTES = 56;
    /**
     * Fragment data is a page minus its header: 65536 - 56 = 65480 bytes.
     */
    public static final int FRAGMENT_BYTES = PAGE_BYTES - FRAGMENT_HEADER_BYTES;
    /**
     * Ceiling division: (524288 + 65479) / 65480 = 9 fragments, because 8 fragments hold only
     * 523840 bytes, which is less than one full entry.
     */
    public static final int MAX_FRAGMENTS = (ENTRY_BYTES + FRAGMENT_BYTES - 1) / FRAGMENT_BYTES;
    public static final int RETAINED_PROJECTION_BYTES = 16 * 1_048_576;
    public static final int RETAINED_REVISIONS = 32;
    public static final long LEASE_TICKS = 200L;

    private HistoryTransportLimits() {}
}
