/*
 * A deadline in clock nanoseconds for waiting on shutdown work from the server thread. after
 * accepts budgets above zero and up to five minutes.
 */
package net.dornerex.veiled.server.lifecycle;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;

public record ShutdownDeadline(long expiresAtNanos, LongSupplier clock) {
    public static final Duration MAX_BUDGET = Duration.ofMinutes(5);

    public static ShutdownDeadline after(Duration budget, LongSupplier clock) {
        if (budget.isZero() || budget.isNegative() || budget.compareTo(MAX_BUDGET) > 0) {
            throw new IllegalArgumentException("Shutdown budget must be positive and at most " + MAX_BUDGET);
        }
        return new ShutdownDeadline(clock.getAsLong() + budget.toNanos(), clock);
    }

    public boolean expired() {
        // Subtracting before comparing keeps the check right even if the nanosecond clock wraps
        // around.
        return clock.getAsLong() - expiresAtNanos >= 0L;
    }

    public boolean await(MinecraftServer server, BooleanSupplier settled) {
        if (!settled.getAsBoolean() && !expired()) {
            // managedBlock waits on the server loop until the work settles or the deadline passes.
            server.managedBlock(() -> settled.getAsBoolean() || expired());
        }
        // Read again after waiting, so the result is false if the deadline passed first.
        return settled.getAsBoolean();
    }
}
