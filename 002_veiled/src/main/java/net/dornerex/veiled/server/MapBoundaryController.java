/*
 * During the FREE_DAY phase only, returns online participants to the map's day spawn when they
 * stray. A player is sent back if they are in another level, outside the circular play area
 * horizontally, or outside the vertical bounds. A map without a play area gets no enforcement at
 * all.
 */
package net.dornerex.veiled.server;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.map.CircularPlayArea;
import net.dornerex.veiled.map.HorizontalRegion;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.RuntimeMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MapBoundaryController {
    /**
     * A static-only holder that cannot be instantiated.
     */
    private MapBoundaryController() {}

    public static void enforce(MinecraftServer server, GameSession session,
                               RuntimeMap runtime) {
        if (session.phase() != MatchPhase.FREE_DAY) return;
        MapDefinition map = runtime.definition();
        CircularPlayArea area = map.playArea();
        if (area == null) return;
        // The circular area's centre and radius are turned into a region that tests only X and Z;
        // height is checked separately.
        HorizontalRegion boundary = new HorizontalRegion(
            area.centerX(), area.centerZ(), area.radius());
        for (GamePlayer participant : session.players()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.id());
            // Participants who are not currently online are skipped.
            if (player == null) continue;
            boolean wrongWorld = player.level() != runtime.level();
            boolean outsideRadius = !boundary.contains(player.getX(), player.getZ());
            boolean outsideVertical = !map.verticalBounds().contains(player.getY());
            // Any one of the three conditions is enough; the teleport always targets the runtime
            // level, which also pulls players back from other worlds.
            if (wrongWorld || outsideRadius || outsideVertical) {
                MinecraftPlayerAdapter.teleport(player, runtime.level(), map.daySpawn());
            }
        }
    }
}
