package net.dornerex.veiled.map.publication;

import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;

@FunctionalInterface
public interface PublicationProgress {
    /**
     * No-op listener for callers that do not track phases.
     */
    PublicationProgress NONE = phase -> {
    };

    /** Invoked when the named phase is entered. */
    void entered(EditorSaveProgress.Phase phase);
}
