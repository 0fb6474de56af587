/*
 * Maps core trigger ability ids to the status each one applies, together with the status's
 * narrative name, the kind of event that fires it and the game terms a narrator needs to explain
 * it.
 */
package net.dornerex.veiled.journal;

import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.text.GameTerm;

/**
 * Stable narrative reference points for Role Ability Instances produced by core trigger rules.
 */
final class NarrativeStatusCausality
{
    /**
     * Map.of gives an immutable table with two entries; any ability id not listed here has no
     * rule.
     */
    private static final Map<String, Rule> BY_TRIGGER = Map.of(
        "vote_curse_trigger", new Rule(
            "vote_curse",
            "vote curse",
            TriggerKind.QUALIFIED_EFFECTIVE_YES,
            Set.of(
                GameTerm.EFFECTIVE_VOTE,
                GameTerm.NOMINATION,
                GameTerm.PASSING_THRESHOLD
            )
        ),
        "witch_trigger", new Rule(
            "witch_curse",
            "curse",
            TriggerKind.NOMINATION,
            Set.of(
                GameTerm.NOMINATION,
                GameTerm.LIVING
            )
        )
    );

    private NarrativeStatusCausality()
    {
    }

    /**
     * Returns null for ids without a rule, so callers must check before use.
     */
    static Rule forTrigger(String abilityId)
    {
        return BY_TRIGGER.get(abilityId);
    }

    /**
     * Reverse lookup by status id through a linear scan of the rules; returns null when no rule
     * applies that status.
     */
    static String statusName(String statusId)
    {
        return BY_TRIGGER.values().stream()
            .filter(rule -> rule.statusId().equals(statusId))
            .map(Rule::displayName)
            .findFirst()
            .orElse(null);
    }

    /**
     * Names the event that fires a rule: the vote curse uses QUALIFIED_EFFECTIVE_YES, the witch
     * curse NOMINATION.
     */
    enum TriggerKind
    {
        QUALIFIED_EFFECTIVE_YES,
        NOMINATION
    }

    record Rule(
        String statusId,
        String displayName,
        TriggerKind triggerKind,
        Set<GameTerm> terminology
    )
    {
    }
}
