/*
 * Outcome of a replacement rule: the death request that proceeds, plus role transforms, memory
 * effects, causal history facts and further deaths applied with it.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import java.util.List;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;

public record LethalReplacement(
    DeathRequest request,
    List<RoleTransformEffect> transformations,
    List<RoleMemoryEffect> roleMemory,
    List<MatchMemoryEffect<?>> matchMemory,
    List<HistoryFact> causalFacts,
    List<DeathRequest> additionalDeaths
) {
    /**
     * List.copyOf gives immutable copies, so later edits to the caller's lists don't reach this
     * record, and a null list or null element throws NullPointerException.
     */
    public LethalReplacement {
        transformations = List.copyOf(transformations);
        roleMemory = List.copyOf(roleMemory);
        matchMemory = List.copyOf(matchMemory);
        causalFacts = List.copyOf(causalFacts);
        additionalDeaths = List.copyOf(additionalDeaths);
    }

    /**
     * Keeps the request as is with all five lists empty: the neutral result for a rule that
     * changes nothing.
     */
    public static LethalReplacement unchanged(DeathRequest request) {
        return new LethalReplacement(request, List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
