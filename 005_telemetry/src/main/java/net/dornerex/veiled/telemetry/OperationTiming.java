package net.dornerex.veiled.telemetry;

/// Wall-clock placement of an operation in epoch nanoseconds. The checks guarantee that both
/// the start and the end fit in a long.
record OperationTiming(long unixMillis, long durationNanos) {
    OperationTiming {
        // 9,223,372,036,854 is Long.MAX_VALUE / 1,000,000, so unixMillis * 1,000,000 cannot
        // overflow.
        if (unixMillis < 0 || unixMillis > 9_223_372_036_854L || durationNanos < 0
                || durationNanos > Long.MAX_VALUE - unixMillis * 1_000_000L) {
            throw new IllegalArgumentException("Invalid operation timing");
        }
    }

    long startEpochNanos() {
        return unixMillis * 1_000_000L;
    }

    long endEpochNanos() {
        return startEpochNanos() + durationNanos;
    }
}
