/*
 * Summarises the night input the local player still owes: abilities whose night decision is
 * unresolved, prompts that can be answered, and whether any of them is required. from returns NONE
 * outside the two night phases or when nothing is outstanding. hasNewInputComparedTo then compares
 * snapshots so callers can react only when new items appear.
 */
package net.dornerex.veiled.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.dornerex.veiled.network.view.PlayerGameView;

public record ClientNightInput(
        Set<UUID> unresolvedAbilityIds,
        Set<UUID> answerablePromptIds,
        boolean hasRequiredChoice
) {
    public static final ClientNightInput NONE = new ClientNightInput(Set.of(), Set.of(), false);

    public ClientNightInput {
        // Set.copyOf makes both sets immutable and rejects null elements.
        unresolvedAbilityIds = Set.copyOf(unresolvedAbilityIds);
        answerablePromptIds = Set.copyOf(answerablePromptIds);
    }

    public static ClientNightInput from(PlayerGameView view) {
        if (view == null) return NONE;
        return from(view.phase(), view.abilities(), view.prompts());
    }

    static ClientNightInput from(
            MatchPhase phase,
            Iterable<AbilityView> abilities,
            Iterable<PendingPromptView> prompts) {
        if (phase != MatchPhase.NIGHT_SELECTION && phase != MatchPhase.NIGHT_RESOLUTION) return NONE;
        Set<UUID> abilityIds = new HashSet<>();
        Set<UUID> promptIds = new HashSet<>();
        boolean required = false;
        for (AbilityView ability : abilities) {
            if (ability.nightDecisionState() != NightDecisionState.UNRESOLVED) continue;
            abilityIds.add(ability.instanceId());
            // One REQUIRED ability or prompt is enough to set the flag.
            required |= ability.choiceRequirement() == ChoiceRequirement.REQUIRED;
        }
        for (PendingPromptView prompt : prompts) {
            if (!prompt.canAnswer()) continue;
            promptIds.add(prompt.promptId());
            required |= prompt.choiceRequirement() == ChoiceRequirement.REQUIRED;
        }
        // Returning the shared NONE keeps "nothing pending" a single value.
        if (abilityIds.isEmpty() && promptIds.isEmpty()) return NONE;
        return new ClientNightInput(abilityIds, promptIds, required);
    }

    public int total() {
        return unresolvedAbilityIds.size() + answerablePromptIds.size();
    }

    public boolean pending() {
        return total() > 0;
    }

    public boolean hasNewInputComparedTo(ClientNightInput previous) {
        ClientNightInput before = previous == null ? NONE : previous;
        // Only additions count; e.g. before {A, B}, now {B} gives false, and now {B, C} gives
        // true. A null previous snapshot acts as NONE, so any current id counts as new.
        return unresolvedAbilityIds.stream().anyMatch(id -> !before.unresolvedAbilityIds.contains(id))
                || answerablePromptIds.stream().anyMatch(id -> !before.answerablePromptIds.contains(id));
    }
}
