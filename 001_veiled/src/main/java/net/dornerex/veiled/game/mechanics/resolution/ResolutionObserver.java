/*
 * Callback hooks that receive a summary of each resolution run and a description of each failure;
 * both hooks do nothing by default.
 */
package net.dornerex.veiled.game.mechanics.resolution;

/** Hooks for observing resolution runs and failures. */
public interface ResolutionObserver {
    enum FailureKind {
        CANDIDATE_LIMIT_EXCEEDED,
        EVENT_LIMIT_EXCEEDED,
        DISPATCH_FAILED,
        ADMIN_MUTATION_FAILED,
        EVALUATION_FAILED,
        WORK_LIMIT_EXCEEDED,
        EFFECT_APPLICATION_FAILED
    }

    record Observation(
            ResolutionStatus status,
            long executionNanos,
            long candidatesProcessed,
            long cascadeCandidates,
            long cascadeEvents,
            int pendingBatches,
            int pendingEffects,
            int promptCandidates
    ) {
    }

    record Failure(
            FailureKind kind,
            long cascadeCandidates,
            long cascadeEvents,
            int pendingBatches,
            int pendingEffects,
            int promptCandidates,
            Throwable cause
    ) {
    }

    default void observed(Observation observation) {
    }

    default void failed(Failure failure) {
    }

    /**
     * An observer that ignores both hooks.
     */
    ResolutionObserver NONE = new ResolutionObserver() {
    };
}
