/*
 * Immutable copy of the interaction state used for drawing and eligibility checks: whether an
 * interaction is active, is a nomination or awaits the server, plus the spec, the selected players
 * as a set and in order, and the role player.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;

public record DiagramInteractionSnapshot(boolean active, boolean nomination, boolean pendingSubmission,
                                         TargetSpec targetSpec, Set<UUID> selectedPlayers, UUID rolePlayer,
                                         String presentationId, List<UUID> orderedPlayers,
                                         String abilityId) {

    /**
     * Derives the ordered list from the set's iteration order and leaves abilityId null.
     */
    DiagramInteractionSnapshot(boolean active, boolean nomination, boolean pendingSubmission,
                               TargetSpec targetSpec, Set<UUID> selectedPlayers, UUID rolePlayer,
                               String presentationId) {
        this(active, nomination, pendingSubmission, targetSpec, selectedPlayers,
                rolePlayer, presentationId, List.copyOf(selectedPlayers), null);
    }

    /**
     * Uses an empty set, so selected returns false for every player.
     */
    static DiagramInteractionSnapshot inactive() {
        return new DiagramInteractionSnapshot(false, false, false, null, Set.of(), null, null);
    }

    boolean selected(UUID player) {
        return selectedPlayers.contains(player);
    }
}
