/*
 * Computes the tinkerer's chance of dying as 1 / (starting players + living good players + 1) and
 * rolls it on the ROLE_TRIGGER random domain. The starting count is taken as
 * session.players().size().
 */
package net.dornerex.veiled.game.content.core;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

final class TinkererRules {
    private TinkererRules() {
    }

    /**
     * Only living players with a non-null role whose effective team is GOOD are counted.
     */
    static int livingGoodPlayers(GameSession session) {
        return Math.toIntExact(session.players().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.effectiveTeam() == Team.GOOD)
                .count());
    }

    static double deathChance(GameSession session) {
        return deathChance(session.players().size(), livingGoodPlayers(session));
    }

    /**
     * Rejects a starting count of zero or less and a good count outside 0..startingPlayers.
     * Example: 8 starting and 5 living good gives 1/14, about 0.071; the chance falls as more good
     * players live.
     */
    static double deathChance(int startingPlayers, int livingGoodPlayers) {
        if (startingPlayers <= 0) {
            throw new IllegalArgumentException(
                    "Tinkerer death chance requires at least one starting player");
        }
        if (livingGoodPlayers < 0 || livingGoodPlayers > startingPlayers) {
            throw new IllegalArgumentException(
                    "Living Good player count is outside the valid range");
        }
        return 1.0 / (startingPlayers + livingGoodPlayers + 1.0);
    }

    /**
     * Draws one roll from the ROLE_TRIGGER domain using the chance computed from the current
     * session.
     */
    static boolean deathCheckTriggers(GameSession session) {
        return session.random(RandomDomain.ROLE_TRIGGER).chance(deathChance(session));
    }
}
