/*
 * Holds a replacement rule's outcome: the possibly changed death request, the side effects to
 * apply and any extra deaths.
 */
package net.dornerex.veiled.game.death;

import java.util.List;

import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleTransformEffect;

public record LethalReplacement(DeathRequest request, List<RoleTransformEffect> transformations,
                                List<RoleMemoryEffect> roleMemory, List<net.dornerex.veiled.game.action.MatchMemoryEffect<?>> matchMemory,
                                List<Object> causalFacts, List<DeathRequest> additionalDeaths) {
    /**
     * Each list is copied into an immutable list, so later edits to the caller's lists never reach
     * the record; a null list or element throws.
     */
    public LethalReplacement {
        transformations = List.copyOf(transformations);
        roleMemory = List.copyOf(roleMemory);
        matchMemory = List.copyOf(matchMemory);
        causalFacts = List.copyOf(causalFacts);
        additionalDeaths = List.copyOf(additionalDeaths);
    }

    /**
     * Keeps the request as it is and adds nothing.
     */
    public static LethalReplacement unchanged(DeathRequest request) {
        return new LethalReplacement(request, List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
