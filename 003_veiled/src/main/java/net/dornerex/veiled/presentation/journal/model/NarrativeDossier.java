/*
 * Immutable bundle of everything needed to narrate one match: player truths, role descriptions,
 * term definitions, information results, facts, story threads, the outcome and the public setup
 * text.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.List;

/**
 * Facts, term definitions, information results, and story threads for a narrative.
 */
public record NarrativeDossier(List<NarrativePlayerTruth> players,
                               List<NarrativeRoleDescription> roles,
                               List<NarrativeTermDefinition> terminology,
                               List<NarrativeInformation> information,
                               List<NarrativeFact> facts,
                               List<StoryThread> storyThreads,
                               NarrativeOutcome outcome,
                               String publicSetup) {
    /**
     * List.copyOf gives unmodifiable lists and throws on a null list or null element. outcome and
     * publicSetup are stored as given, without checks.
     */
    public NarrativeDossier {
        players = List.copyOf(players);
        roles = List.copyOf(roles);
        terminology = List.copyOf(terminology);
        information = List.copyOf(information);
        facts = List.copyOf(facts);
        storyThreads = List.copyOf(storyThreads);
    }
}
