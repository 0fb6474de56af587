/*
 * One private-information entry for the dossier, keyed by ledger fact id. The compact constructor
 * copies the registration list and the term set into unmodifiable collections.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.text.GameTerm;

public record NarrativeInformation(
        long factId,
        UUID recipient,
        String timing,
        String source,
        String deliveredResult,
        String undistortedResult,
        String reliabilityExplanation,
        String knowledgeBoundary,
        List<NarrativeRegistration> changedRegistrations,
        Set<GameTerm> terminology
) {
    public NarrativeInformation {
        changedRegistrations = List.copyOf(changedRegistrations);
        terminology = Set.copyOf(terminology);
    }

    /**
     * A non-null undistorted result marks the entry as distorted, so the renderer adds its
     * undistorted line.
     */
    public boolean distorted() {
        return undistortedResult != null;
    }
}
