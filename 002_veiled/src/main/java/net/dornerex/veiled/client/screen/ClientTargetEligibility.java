/*
 * Decides whether one player on the diagram may be picked under the active interaction's
 * TargetSpec, and returns the first reason that blocks it, or NONE.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.ability.TargetLifeRequirement;
import net.dornerex.veiled.game.ability.TargetLifeView;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;

record ClientTargetEligibility(ClientTargetBlock block) {
    boolean selectable() {
        return block == ClientTargetBlock.NONE;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a player who is both the viewer
     * and excluded reports SELF_NOT_ALLOWED. When there is no spec, every player counts as
     * selectable.
     */
    static ClientTargetEligibility evaluate(
            PlayerGameView view, DiagramInteractionSnapshot interaction, PlayerPublicView player) {
        TargetSpec spec = interaction.targetSpec();
        if (spec == null) {
            return new ClientTargetEligibility(ClientTargetBlock.NONE);
        }
        if (!spec.allowSelf() && player.id().equals(view.selfId())) {
            return new ClientTargetEligibility(ClientTargetBlock.SELF_NOT_ALLOWED);
        }
        if (spec.excludedPlayers().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.EXCLUDED);
        }
        // The life requirement is enforced only when the player's life state counts as known: the
        // player is the viewer, the spec's life view is PUBLIC, or the spec asks for dead players.
        // Otherwise a failing alive flag does not block the player.
        boolean known = player.id().equals(view.selfId())
                || spec.lifeView() == TargetLifeView.PUBLIC
                || spec.life() == TargetLifeRequirement.DEAD;
        if (known && !spec.life().allows(player.alive())) {
            // The block names the player's actual state, so an alive player who fails a DEAD
            // requirement yields PUBLICLY_ALIVE.
            return new ClientTargetEligibility(player.alive()
                    ? ClientTargetBlock.PUBLICLY_ALIVE
                    : ClientTargetBlock.PUBLICLY_DEAD);
        }
        // Both of the next checks apply only to nominations, and board occupancy is tested first.
        if (interaction.nomination()
                && view.meeting().boardOccupants().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.ALREADY_ON_EXECUTION_BOARD);
        }
        if (interaction.nomination()
                && view.nomination().blockedTargets().contains(player.id())) {
            return new ClientTargetEligibility(ClientTargetBlock.NOMINATION_RULE_BLOCKED);
        }
        return new ClientTargetEligibility(ClientTargetBlock.NONE);
    }
}
