package net.dornerex.veiled.map.authoring.progress;

import java.util.Objects;
import java.util.UUID;

/// One immutable transition in an editor persistence operation.
public record EditorSaveProgress(
        UUID operationId,
        long sequence,
        Purpose purpose,
        Origin origin,
        Phase phase,
        Outcome outcome,
        Finalization finalization,
        Long committedRevision
) {
    /// User-visible intent of the operation.
    public enum Purpose { DRAFT, PUBLISH }
    /// Initiator of a progress sequence.
    public enum Origin { USER, AUTOMATIC_CHECKPOINT }
    /// Stages of a persistence operation.
    public enum Phase {
        PREPARING,
        CAPTURING,
        COMPILING,
        VALIDATING_MEDIA,
        PREPARING_TRANSACTION,
        SAVING_WORLD,
        COPYING_WORLD,
        PREPARING_TEMPLATE,
        WRITING_ACOUSTICS,
        WRITING_NAVIGATION,
        COMMITTING,
        FINALIZING,
        RECONCILING
    }
    /// Current or terminal lifecycle result of an operation sequence.
    public enum Outcome { RUNNING, SUCCEEDED, FAILED, COMMITTED_WITH_PROBLEM, RECONCILIATION_REQUIRED }
    /// Whether a terminal operation finished cleanly or still needs recovery.
    public enum Finalization { NOT_TERMINAL, COMPLETE, RECOVERY_REQUIRED }

    public EditorSaveProgress {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(purpose);
        Objects.requireNonNull(origin);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(outcome);
        Objects.requireNonNull(finalization);
        // Sequence must be non-negative, and RUNNING must pair with NOT_TERMINAL while every
        // terminal outcome pairs with a terminal finalization. A committed revision must be
        // non-negative and appears only on SUCCEEDED or COMMITTED_WITH_PROBLEM; null is always
        // allowed.
        if (sequence < 0L || outcome == Outcome.RUNNING != (finalization == Finalization.NOT_TERMINAL)
                || committedRevision != null && (committedRevision < 0L || outcome != Outcome.SUCCEEDED
                && outcome != Outcome.COMMITTED_WITH_PROBLEM)) {
            throw new IllegalArgumentException("Invalid editor save progress");
        }
    }
}
