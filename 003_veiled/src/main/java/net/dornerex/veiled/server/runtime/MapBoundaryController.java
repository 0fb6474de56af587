/*
 * Runs boundary upkeep for a match: each call refreshes all spatial boundaries. Then, only in the
 * FREE_DAY phase and only for a map with a play area, it tells the session's position controller
 * whether each online participant's pose is inside, with the map's day spawn passed along.
 */
package net.dornerex.veiled.server.runtime;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MapBoundaryController {
	private MapBoundaryController() {
	}

	public static void enforce(
			MinecraftServer server,
			GameSession session,
			RuntimeMap runtime) {
		SpatialBoundaryService boundaries = ServerRuntime.get(server).boundaries();
		boundaries.refreshAll();
		if (session.phase() != MatchPhase.FREE_DAY) return;
		MapDefinition map = runtime.definition();
		PlayArea bounds = map.playArea();
		if (bounds == null) return;
		for (GamePlayer participant : session.players()) {
			ServerPlayer player = server.getPlayerList().getPlayer(participant.id());
			if (player == null) continue;
			// A player in any other level counts as outside, whatever the collision check would
			// say.
			boolean inside = player.level() == runtime.level()
					&& ServerBoundaryCollision.acceptsPose(boundaries.collisionPlan(player), player);
			session.positionController().enforceBoundary(
					participant.id(), inside, map.daySpawn());
		}
	}
}
