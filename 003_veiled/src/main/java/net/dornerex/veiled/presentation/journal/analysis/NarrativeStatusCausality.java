/*
 * Fixed lookup table that ties trigger ability ids to a status rule: the status id, its display
 * name, how the status is triggered, and the glossary terms it needs. forTrigger looks a rule up
 * by trigger id. statusName scans the rules in reverse, matching on status id.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.presentation.text.GameTerm;

final class NarrativeStatusCausality {
    enum TriggerKind {
        QUALIFIED_EFFECTIVE_YES,
        NOMINATION
    }

    record Rule(String statusId,
                String displayName,
                TriggerKind triggerKind,
                Set<GameTerm> terminology) {
    }

    private static final Map<String, Rule> BY_TRIGGER = Map.of(
            "vote_curse_trigger", new Rule("vote_curse",
                    "vote curse",
                    TriggerKind.QUALIFIED_EFFECTIVE_YES,
                    Set.of(GameTerm.EFFECTIVE_VOTE,
                            GameTerm.NOMINATION,
                            GameTerm.PASSING_THRESHOLD)),
            "witch_trigger", new Rule("witch_curse",
                    "curse",
                    TriggerKind.NOMINATION,
                    Set.of(GameTerm.NOMINATION, GameTerm.LIVING)));

    private NarrativeStatusCausality() {
    }

    /**
     * Returns null for any trigger id not in the table, as Map.get does.
     */
    static Rule forTrigger(String abilityId) {
        return BY_TRIGGER.get(abilityId);
    }

    /**
     * Linear scan of the rules that returns null when no rule has this status id. The two status
     * ids differ, so iteration order cannot change the result.
     */
    static String statusName(String statusId) {
        return BY_TRIGGER.values().stream()
                .filter(rule -> rule.statusId().equals(statusId))
                .map(Rule::displayName)
                .findFirst()
                .orElse(null);
    }
}
