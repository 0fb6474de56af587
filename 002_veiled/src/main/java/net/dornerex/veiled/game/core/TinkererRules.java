/*
 * Computes a death chance from the total player count and the number of living Good players, then
 * rolls it with the session's ROLE_TRIGGER random source. All three steps read the session fresh
 * on each call.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.Team;

final class TinkererRules {
    private TinkererRules() {
    }

    /**
     * Counts living players with a role on Team.GOOD; toIntExact throws instead of truncating.
     */
    static int livingGoodPlayers(GameSession session) {
        return Math.toIntExact(session.players().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.role().definition().team() == Team.GOOD)
                .count());
    }

    static double deathChance(GameSession session) {
        return deathChance(session.players().size(), livingGoodPlayers(session));
    }

    /**
     * The chance is 1 / (startingPlayers + livingGoodPlayers + 1). Example: 8 players with 5
     * living Good gives 1/14, about 0.071; fewer living Good players raise it. A non-positive
     * player count, or a living count outside 0 to startingPlayers, throws.
     */
    static double deathChance(int startingPlayers, int livingGoodPlayers) {
        if (startingPlayers <= 0) {
            throw new IllegalArgumentException("Tinkerer death chance requires at least one starting player");
        }
        if (livingGoodPlayers < 0 || livingGoodPlayers > startingPlayers) {
            throw new IllegalArgumentException("Living Good player count is outside the valid range");
        }
        return 1.0 / (startingPlayers + livingGoodPlayers + 1.0);
    }

    static boolean deathCheckTriggers(GameSession session) {
        return session.random(RandomDomain.ROLE_TRIGGER).chance(deathChance(session));
    }
}
