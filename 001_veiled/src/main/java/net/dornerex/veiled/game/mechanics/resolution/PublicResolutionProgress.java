/*
 * Lifecycle state shown publicly for resolution, with READY and PROCESSING as shared constants and
 * an incident ID allowed only on FAILED.
 */
package net.dornerex.veiled.game.mechanics.resolution;

import java.util.Objects;
import java.util.UUID;

/** Public lifecycle projection; only a failed state carries an incident ID. */
public record PublicResolutionProgress(State state, UUID incidentId) {
    public enum State {
        READY,
        PROCESSING,
        FAILED
    }

    public static final PublicResolutionProgress READY = new PublicResolutionProgress(State.READY, null);
    public static final PublicResolutionProgress PROCESSING = new PublicResolutionProgress(State.PROCESSING, null);

    public PublicResolutionProgress {
        Objects.requireNonNull(state);
        // Rejects FAILED without an ID and any other state that has one.
        if ((state == State.FAILED) != (incidentId != null)) {
            throw new IllegalArgumentException("Only failed resolution has an incident ID");
        }
    }
}
