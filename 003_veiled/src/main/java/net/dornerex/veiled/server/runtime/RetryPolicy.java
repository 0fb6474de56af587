/*
 * Computes capped exponential backoff delays in server ticks for three kinds of retried operation,
 * and decides when a repeated failure is worth logging. It is stateless, so callers keep their own
 * failure counts and last-log ticks.
 */
package net.dornerex.veiled.server.runtime;

/** Bounded retry policies for independent server-owned operations. */
public final class RetryPolicy {
    public static final long ANCILLARY_INITIAL_TICKS = 20L;
    static final long ANCILLARY_MAX_TICKS = 600L;
    public static final long FAILED_START_INITIAL_TICKS = 20L;
    static final long FAILED_START_MAX_TICKS = 200L;
    static final long WARNING_INTERVAL_TICKS = 12_000L;
    static final long FINISH_INITIAL_TICKS = 20L;
    static final long FINISH_MAX_TICKS = 200L;

    private RetryPolicy() {
    }

    public static long ancillaryDelay(int failures) {
        // Worked values: 0 failures gives 20 ticks, 1 gives 40, 3 gives 160, and 4 or more give
        // 320 because the shift stops at 4.
        int shift = Math.min(failures, 4);
        return Math.min(ANCILLARY_INITIAL_TICKS << shift, ANCILLARY_MAX_TICKS);
    }

    public static long failedStartDelay(int failures) {
        // The first failure is not doubled. Failures of 0 or 1 give 20 ticks, 2 give 40, 3 give
        // 80, and 4 or more give 160.
        int shift = Math.min(Math.max(failures - 1, 0), 3);
        return Math.min(FAILED_START_INITIAL_TICKS << shift, FAILED_START_MAX_TICKS);
    }

    public static long finishDelay(int failures) {
        // Failures of 0 or 1 give 20 ticks, 4 give 160, and 5 or more would give 320, which is
        // capped to 200.
        int shift = Math.min(Math.max(failures - 1, 0), 4);
        return Math.min(FINISH_INITIAL_TICKS << shift, FINISH_MAX_TICKS);
    }

    /** Logs early and exponentially while retaining a periodic heartbeat. */
    public static boolean shouldLog(int failures, long tick, long lastLogTick) {
        // Failures 1 to 3 always log, and after that only powers of two (4, 8, 16 and so on) log.
        // Any other count logs only once 12,000 ticks have passed since the last log, for example
        // failure 5 at tick 20,000 logs if the last log was at tick 8,000 or earlier.
        if (failures <= 3) return true;
        if ((failures & (failures - 1)) == 0) return true;
        return tick - lastLogTick >= WARNING_INTERVAL_TICKS;
    }
}
