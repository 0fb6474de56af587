/*
 * Closed set of target shapes a player can submit: none, one or more players, role guesses, text,
 * a role or a seat direction. `explicitPlayers` reduces any shape to the distinct player ids it
 * names, so callers can treat every player-bearing target alike.
 */
package net.dornerex.veiled.game.ability;

import java.util.List;
import java.util.UUID;

public sealed interface AbilityTarget {
    record PlayerTarget(UUID playerId) implements AbilityTarget {}
    record NoTarget() implements AbilityTarget {}
    record PlayerListTarget(List<UUID> players) implements AbilityTarget {
        /**
         * Stores an unmodifiable copy. Duplicate ids are kept here and only rejected by rules that
         * require distinct players.
         */
        public PlayerListTarget { players = List.copyOf(players); }
    }
    record PlayerRoleGuessTarget(UUID player, String roleId) implements AbilityTarget {}
    record GuessListTarget(List<PlayerRoleGuess> guesses) implements AbilityTarget {
        public GuessListTarget { guesses = List.copyOf(guesses); }
    }
    record TextTarget(String text) implements AbilityTarget {}
    record RoleTarget(String roleId) implements AbilityTarget {}
    record PlayerDirectionTarget(UUID playerId, SeatDirection direction) implements AbilityTarget {}

    /**
     * The switch is exhaustive over the sealed records, so adding a shape forces a case here. For
     * example, a list A, B, A yields A, B, and text or role targets yield an empty list.
     */
    default List<UUID> explicitPlayers() {
        return switch (this) {
            case PlayerTarget target -> List.of(target.playerId());
            case PlayerListTarget target -> target.players().stream().distinct().toList();
            case PlayerRoleGuessTarget target -> List.of(target.player());
            case GuessListTarget target -> target.guesses().stream().map(PlayerRoleGuess::player).distinct().toList();
            case PlayerDirectionTarget target -> List.of(target.playerId());
            case NoTarget ignored -> List.of();
            case TextTarget ignored -> List.of();
            case RoleTarget ignored -> List.of();
        };
    }
}
