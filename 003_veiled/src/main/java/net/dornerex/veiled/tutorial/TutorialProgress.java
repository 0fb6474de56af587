/*
 * Immutable per-player tutorial checkpoint, validated when built: both ids and every step name
 * must be non-blank, a checkpoint id may be empty but not null, and any of these strings may have
 * at most 80 characters.
 */
package net.dornerex.veiled.tutorial;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Durable tutorial checkpoint of one player.
 */
record TutorialProgress(
        UUID playerId,
        String tutorialId,
        String contentVersion,
        Disposition disposition,
        Set<String> completedSteps,
        String checkpointId
) {
    enum Disposition {
        IN_PROGRESS,
        PAUSED,
        COMPLETED,
        SKIPPED;

        /**
         * IN_PROGRESS and PAUSED hold a player out of admission; COMPLETED and SKIPPED do not.
         */
        boolean blocksAdmission() {
            return this == IN_PROGRESS || this == PAUSED;
        }
    }

    TutorialProgress {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(disposition);
        if (tutorialId == null || tutorialId.isBlank() || tutorialId.length() > 80
                || contentVersion == null || contentVersion.isBlank()
                || contentVersion.length() > 80
                || checkpointId == null || checkpointId.length() > 80) {
            throw new IllegalArgumentException("Invalid tutorial checkpoint identity");
        }
        // Set.copyOf makes an unmodifiable copy and throws on a null set or null elements.
        completedSteps = Set.copyOf(completedSteps);
        // A checkpoint allows at most 1024 completed steps.
        if (completedSteps.size() > 1024
                || completedSteps.stream().anyMatch(step -> step.isBlank() || step.length() > 80)) {
            throw new IllegalArgumentException("Invalid tutorial checkpoint steps");
        }
    }
}
