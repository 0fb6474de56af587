/*
 * An IOException that carries a Reason, so callers can tell an unavailable catalogue from a
 * descriptor mismatch without reading the message text.
 */
package net.dornerex.veiled.hosting.catalogue;

import java.io.IOException;

public final class CatalogueException extends IOException {

    public enum Reason {
        UNAVAILABLE,
        DESCRIPTOR_MISMATCH
    }

    /**
     * Stored as given; neither constructor checks it for null.
     */
    private final Reason reason;

    public CatalogueException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public CatalogueException(Reason reason, String message, IOException cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
