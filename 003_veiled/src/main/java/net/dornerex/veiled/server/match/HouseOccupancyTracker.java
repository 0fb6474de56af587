/*
 * Each tick, finds which seat's house every present player stands in and feeds that sample to the
 * session's house entries. A teleport flagged through the static teleported call is reported with
 * that player's next sample and then cleared.
 */
package net.dornerex.veiled.server.match;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.minecraft.server.level.ServerPlayer;

public final class HouseOccupancyTracker {
    /**
     * Static and weak-keyed, so the flags are shared by all trackers and drop out once a player
     * object is collected.
     */
    private static final Map<ServerPlayer, Boolean> teleports = new WeakHashMap<>();
    public static void teleported(ServerPlayer player) { teleports.put(player, true); }

    public void tick(GameSession session, MinecraftMatchHost host) {
        for (GamePlayer occupant : session.playersBySeat()) {
            ServerPlayer player = host.player(occupant.id());
            // A player who is offline or in another level is forgotten rather than sampled.
            if (player == null || player.level() != host.runtimeLevel()) { session.houseEntries().forget(occupant.id()); continue; }
            // The first seat, in seat order, whose house target contains the position wins; null
            // means the player is outside every house.
            UUID owner = session.playersBySeat().stream().filter(candidate -> session.slot(candidate).house().target().contains(player.getX(), player.getY(), player.getZ())).map(GamePlayer::id).findFirst().orElse(null);
            // remove both reads and clears the flag, so the last argument is false only on the
            // first sample after a teleport.
            session.houseEntries().sample(occupant.id(), owner, teleports.remove(player) == null);
        }
    }
}
