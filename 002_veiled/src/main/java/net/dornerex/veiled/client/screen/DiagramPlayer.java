package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.PlayerPublicView;

/** Public facts and the viewer's private actions needed to render one diagram member. */
record DiagramPlayer(PlayerPublicView player, DiagramLocation location, List<AbilityView> ownActions) {
}
