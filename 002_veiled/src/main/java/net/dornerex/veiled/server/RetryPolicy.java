package net.dornerex.veiled.server;

final class RetryPolicy {

    static final long ANCILLARY_INITIAL_TICKS = 20L;
    static final long ANCILLARY_MAX_TICKS = 600L;
    static final long FAILED_START_INITIAL_TICKS = 20L;
    static final long FAILED_START_MAX_TICKS = 200L;
    static final long WARNING_INTERVAL_TICKS = 12_000L;
    static final long FINISH_INITIAL_TICKS = 20L;
    static final long FINISH_MAX_TICKS = 200L;

    private RetryPolicy() {
    }

    /**
     * Failures 0..4 give 20, 40, 80, 160, 320 ticks. From 4 on it stays 320.
     */
    static long ancillaryDelay(int failures) {
        int shift = Math.min(failures, 4);
        return Math.min(ANCILLARY_INITIAL_TICKS << shift, ANCILLARY_MAX_TICKS);
    }

    /**
     * Failures 0 and 1 both give 20. Then 2 gives 40, 3 gives 80, and 4 or more gives 160.
     */
    static long failedStartDelay(int failures) {
        int shift = Math.min(Math.max(failures - 1, 0), 3);
        return Math.min(FAILED_START_INITIAL_TICKS << shift, FAILED_START_MAX_TICKS);
    }

    /**
     * Failures 1 to 4 give 20, 40, 80, 160. At 5 or more the shift yields 320, capped to 200.
     */
    static long finishDelay(int failures) {
        int shift = Math.min(Math.max(failures - 1, 0), 4);
        return Math.min(FINISH_INITIAL_TICKS << shift, FINISH_MAX_TICKS);
    }

    /**
     * Logs a bounded early prefix, then power-of-two aggregates, then at most one periodic summary.
     *
     * @param failures failures for the subsystem
     * @param tick current server tick
     * @param lastLogTick tick of the previous failure log
     */
    static boolean shouldLog(int failures, long tick, long lastLogTick) {
        // This also covers zero and negative counts.
        if (failures <= 3) {
            return true;
        }
        // True when failures is a power of two, so counts 4, 8, 16 and so on log.
        if ((failures & (failures - 1)) == 0) {
            return true;
        }
        // Any other count logs only once 12,000 ticks have passed since the last log.
        return tick - lastLogTick >= WARNING_INTERVAL_TICKS;
    }
}
