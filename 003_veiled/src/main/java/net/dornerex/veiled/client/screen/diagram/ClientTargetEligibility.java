/*
 * Decides whether one diagram player may be picked in the current targeting interaction. It
 * reports the first rule that blocks the player as a ClientTargetBlock, with NONE meaning
 * selectable.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;

record ClientTargetEligibility(
        ClientTargetBlock block
) {
    boolean selectable() {
        return block == ClientTargetBlock.NONE;
    }

    static ClientTargetEligibility evaluate(
            PlayerGameView view,
            DiagramInteractionSnapshot interaction,
            PlayerPublicView player
    ) {
        TargetSpec spec = interaction.targetSpec();
        // With no target spec nothing is being targeted, so every player counts as selectable.
        if (spec == null) {
            return new ClientTargetEligibility(ClientTargetBlock.NONE);
        }
        if (!spec.allowSelf() && player.id().equals(view.selfId())) {
            return new ClientTargetEligibility(ClientTargetBlock.SELF_NOT_ALLOWED);
        }
        if (spec.excludedPlayers().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.EXCLUDED);
        }
        // For the viewer, liveness comes from the private view rather than the public player
        // entry, so the check uses what the viewer knows of themselves.
        boolean alive = player.id().equals(view.selfId()) ? view.alive() : player.alive();
        if (!spec.life().allows(alive)) {
            return new ClientTargetEligibility(alive
                    ? ClientTargetBlock.PUBLICLY_ALIVE
                    : ClientTargetBlock.PUBLICLY_DEAD);
        }
        // The board and nomination-rule checks apply only while nominating. The checks run in
        // order, so an excluded player who is also on the board reports EXCLUDED, not
        // ALREADY_ON_EXECUTION_BOARD.
        if (interaction.nomination() && view.meeting().boardOccupants().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.ALREADY_ON_EXECUTION_BOARD);
        }
        if (interaction.nomination() && view.nomination().blockedTargets().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.NOMINATION_RULE_BLOCKED);
        }
        return new ClientTargetEligibility(ClientTargetBlock.NONE);
    }
}
