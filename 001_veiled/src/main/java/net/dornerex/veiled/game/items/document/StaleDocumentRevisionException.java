/*
 * Signals that a caller's expected revision no longer matches the stored document record.
 */
package net.dornerex.veiled.game.items.document;

/**
 * Optimistic document revision conflict.
 */
public final class StaleDocumentRevisionException extends IllegalStateException {
    public StaleDocumentRevisionException() {
        super("Stale document revision");
    }
}
