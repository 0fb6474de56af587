package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.IOException;

/**
 * Signals invalid persisted navigation data.
 */
public final class InvalidNavigationArtifactException extends IOException {
    /**
     * Creates an invalid-artifact exception with a diagnostic message.
     *
     * @param message human-readable validation failure
     */
    public InvalidNavigationArtifactException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for validation errors raised inside this package.
     */
    InvalidNavigationArtifactException(String message, Throwable cause) {
        super(message, cause);
    }
}
