/*
 * Immutable bundle of everything describing a finished match: player truths, role descriptions,
 * glossary terms, information, facts, story threads, the outcome and the public setup text.
 */
package net.dornerex.veiled.journal;

import java.util.List;

public record NarrativeDossier(
        List<NarrativePlayerTruth> players,
        List<NarrativeRoleDescription> roles,
        List<NarrativeTermDefinition> terminology,
        List<NarrativeInformation> information,
        List<NarrativeFact> facts,
        List<StoryThread> storyThreads,
        NarrativeOutcome outcome,
        String publicSetup
)
{
    /**
     * List.copyOf gives unmodifiable copies and throws on a null list or element. outcome is not
     * copied and may be null when the match has no recorded outcome.
     */
    public NarrativeDossier
    {
        players = List.copyOf(players);
        roles = List.copyOf(roles);
        terminology = List.copyOf(terminology);
        information = List.copyOf(information);
        facts = List.copyOf(facts);
        storyThreads = List.copyOf(storyThreads);
    }
}
