/*
 * One piece of information a player received, rendered for the narrative. It holds the source and
 * timing labels, the delivered result, the undistorted result when it differs, a reliability
 * explanation, the knowledge boundary text, the registrations that changed, and glossary terms.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.presentation.text.GameTerm;

public record NarrativeInformation(long factId,
                                   UUID recipient,
                                   String timing,
                                   String source,
                                   String deliveredResult,
                                   String undistortedResult,
                                   String reliabilityExplanation,
                                   String knowledgeBoundary,
                                   List<NarrativeRegistration> changedRegistrations,
                                   Set<GameTerm> terminology) {
    /**
     * The copies are unmodifiable and reject null collections or elements. Set.copyOf does not
     * keep the insertion order of the terms it is given.
     */
    public NarrativeInformation {
        changedRegistrations = List.copyOf(changedRegistrations);
        terminology = Set.copyOf(terminology);
    }

    /**
     * True only when an undistorted result was stored. The projector sets one only when an
     * observation's mechanical value differs from its delivered value.
     */
    public boolean distorted() {
        return undistortedResult != null;
    }
}
