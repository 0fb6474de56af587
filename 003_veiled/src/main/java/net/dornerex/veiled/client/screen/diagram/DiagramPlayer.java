/*
 * Pairs a player's public view with where the diagram places them and the abilities listed as
 * their own actions.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.List;

import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;

record DiagramPlayer(PlayerPublicView player, DiagramLocation location, List<AbilityView> ownActions) {
}
