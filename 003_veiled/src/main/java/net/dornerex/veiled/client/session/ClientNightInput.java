/*
 * Summarizes which night choices the local player still has open, taken from a game view. It
 * collects ability instances whose night decision is unresolved and prompts that can be answered,
 * and notes whether any of them is a required choice. Outside the two night phases, or when
 * nothing is open, the shared NONE value is returned. hasNewInputComparedTo lets callers notice
 * inputs that appeared since an earlier snapshot.
 */
package net.dornerex.veiled.client.session;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;

public record ClientNightInput(Set<UUID> unresolvedAbilityIds,
                               Set<UUID> answerablePromptIds,
                               boolean hasRequiredChoice) {
    public static final ClientNightInput NONE = new ClientNightInput(Set.of(), Set.of(), false);

    /**
     * Copies into immutable sets so later changes to the caller's sets do not leak in; Set.copyOf
     * rejects null elements.
     */
    public ClientNightInput {
        unresolvedAbilityIds = Set.copyOf(unresolvedAbilityIds);
        answerablePromptIds = Set.copyOf(answerablePromptIds);
    }

    public static ClientNightInput from(PlayerGameView view) {
        if (view == null) return NONE;
        return from(view.phase(), view.abilities(), view.prompts());
    }

    static ClientNightInput from(MatchPhase phase,
                                 Iterable<AbilityView> abilities,
                                 Iterable<PendingPromptView> prompts) {
        // Any other phase counts as no input, even if abilities are still unresolved.
        if (phase != MatchPhase.NIGHT_SELECTION && phase != MatchPhase.NIGHT_RESOLUTION) return NONE;
        var abilityIds = new HashSet<UUID>();
        var promptIds = new HashSet<UUID>();
        boolean required = false;
        for (AbilityView ability : abilities) {
            if (ability.nightDecisionState() != NightDecisionState.UNRESOLVED) continue;
            abilityIds.add(ability.instanceId());
            // Once any unresolved ability or answerable prompt is REQUIRED, required stays true.
            required |= ability.choiceRequirement() == ChoiceRequirement.REQUIRED;
        }
        for (PendingPromptView prompt : prompts) {
            if (!prompt.canAnswer()) continue;
            promptIds.add(prompt.promptId());
            required |= prompt.choiceRequirement() == ChoiceRequirement.REQUIRED;
        }
        // Returns the shared NONE rather than a new empty instance.
        if (abilityIds.isEmpty() && promptIds.isEmpty()) return NONE;
        return new ClientNightInput(abilityIds, promptIds, required);
    }

    /**
     * Counts abilities and prompts together: 2 unresolved abilities and 1 answerable prompt give
     * 3.
     */
    public int total() {
        return unresolvedAbilityIds.size() + answerablePromptIds.size();
    }

    public boolean pending() {
        return total() > 0;
    }

    /**
     * True only if some id here is absent from previous; removed ids do not count. Going from {a,
     * b} to {a} gives false, and {a} to {a, c} gives true. A null previous is treated as NONE.
     */
    public boolean hasNewInputComparedTo(ClientNightInput previous) {
        var before = previous == null ? NONE : previous;
        return unresolvedAbilityIds.stream().anyMatch(id -> !before.unresolvedAbilityIds.contains(id))
            || answerablePromptIds.stream().anyMatch(id -> !before.answerablePromptIds.contains(id));
    }
}
