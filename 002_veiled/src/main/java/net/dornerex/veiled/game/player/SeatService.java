/*
 * Navigates the seat order given by session.playersBySeat(): it finds the nearest living player in
 * either direction and measures seat distances with wrap-around.
 */
package net.dornerex.veiled.game.player;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;

public final class SeatService {
    private final GameSession session;

    public SeatService(GameSession session) {
        this.session = session;
    }

    public List<GamePlayer> clockwise() {
        return session.playersBySeat();
    }

    public GamePlayer nextAlive(GamePlayer from) {
        return searchAlive(from, 1);
    }

    public GamePlayer previousAlive(GamePlayer from) {
        return searchAlive(from, -1);
    }

    public int clockwiseDistance(UUID from, UUID to) {
        var players = clockwise();
        // floorMod keeps the result in 0..size-1; with 6 seats, going from index 4 to index 1
        // gives floorMod(-3, 6) = 3.
        return Math.floorMod(players.indexOf(session.player(to)) - players.indexOf(session.player(from)), players.size());
    }

    public int circularDistance(UUID from, UUID to) {
        // Takes the shorter way round: 5 seats clockwise against 1 back gives 1.
        return Math.min(clockwiseDistance(from, to), clockwiseDistance(to, from));
    }

    private GamePlayer searchAlive(GamePlayer from, int direction) {
        var players = clockwise();
        int fromIndex = players.indexOf(from);
        // Checks every other seat once, nearest first, never the starting seat itself.
        for (int offset = 1; offset < players.size(); offset++) {
            var candidate = players.get(Math.floorMod(fromIndex + direction * offset, players.size()));
            if (candidate.alive()) return candidate;
        }
        // With no other living player found, returns the starting player, alive or not.
        return from;
    }
}
