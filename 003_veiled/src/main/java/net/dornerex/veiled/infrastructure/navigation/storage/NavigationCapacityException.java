package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.IOException;

/** A navigation reservation that does not fit: BUSY may fit later, EXCEEDS_LIMIT never will. */
public final class NavigationCapacityException extends IOException {
    public enum Reason {
        BUSY,
        EXCEEDS_LIMIT
    }

    private final Reason reason;

    public NavigationCapacityException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
