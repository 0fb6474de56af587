package net.dornerex.veiled.server.diagnostic;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/// Extracts wrapper-free causes from asynchronous failures.
public final class FailureCauses {
    private FailureCauses() { }

    /// Return the first domain cause beneath known asynchronous wrappers.
    ///
    /// @param failure original throwable
    /// @return unwrapped throwable
    public static Throwable unwrap(final Throwable failure) {
        var current = failure;
        // Nested wrappers are peeled repeatedly. A wrapper without a cause is returned as-is, and
        // null input returns null.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
