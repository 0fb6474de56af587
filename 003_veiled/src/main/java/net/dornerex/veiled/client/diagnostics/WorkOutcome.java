/*
 * Maps a workload's final result onto four outcomes with lowercase wire names, where a null
 * throwable means success. Future wrapper exceptions are peeled off first so the underlying cause
 * decides the outcome.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/** Terminal outcome of a client workload. */
public enum WorkOutcome {
    COMPLETED,
    CANCELLED,
    TIMED_OUT,
    FAILED;

    public String wireValue() {
        // Locale.ROOT keeps TIMED_OUT as timed_out regardless of the default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Timeouts count as failures alongside FAILED. */
    public boolean recordsFailure() {
        return this == FAILED || this == TIMED_OUT;
    }

    /** Strips CompletionException and ExecutionException wrappers that carry a cause. */
    public static Throwable unwrap(Throwable error) {
        // Peels nested wrappers: a CompletionException around an ExecutionException around a
        // TimeoutException yields the TimeoutException; a wrapper without a cause is returned
        // unchanged.
        while ((error instanceof CompletionException || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }

    public static WorkOutcome of(Throwable error) {
        error = unwrap(error);
        // A wrapper left with no cause, like any other non-null error, ends up as FAILED.
        return error == null ? COMPLETED
                : error instanceof CancellationException ? CANCELLED
                : error instanceof TimeoutException ? TIMED_OUT
                : FAILED;
    }
}
