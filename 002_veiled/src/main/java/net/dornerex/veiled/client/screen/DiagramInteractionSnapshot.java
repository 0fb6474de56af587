/*
 * An immutable copy of the controller's state, read by renderers and by ClientTargetEligibility.
 * inactive gives a null spec and an empty selection, which evaluate treats as NONE for everyone.
 */
package net.dornerex.veiled.client.screen;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.ability.TargetSpec;

record DiagramInteractionSnapshot(
        boolean active,
        boolean nomination,
        boolean pendingSubmission,
        TargetSpec targetSpec,
        Set<UUID> selectedPlayers,
        UUID rolePlayer,
        String presentationId) {
    static DiagramInteractionSnapshot inactive() {
        return new DiagramInteractionSnapshot(
                false, false, false, null, Set.of(), null, null);
    }

    boolean selected(UUID player) {
        return selectedPlayers.contains(player);
    }
}
