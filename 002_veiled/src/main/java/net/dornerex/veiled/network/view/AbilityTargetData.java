package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.ability.SeatDirection;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.server.GameRuleException;

/** Network-safe representation of a target selection. */
public record AbilityTargetData(
        TargetInputKind kind,
        List<UUID> players,
        String roleId,
        List<PlayerRoleGuess> guesses,
        String text) {
    public AbilityTargetData {
        players = players == null ? List.of() : List.copyOf(players);
        guesses = guesses == null ? List.of() : List.copyOf(guesses);
    }

    public static AbilityTargetData none() {
        return new AbilityTargetData(TargetInputKind.NONE, List.of(), null, List.of(), null);
    }

    public static AbilityTargetData player(UUID player) {
        return new AbilityTargetData(TargetInputKind.PLAYER, List.of(player), null, List.of(), null);
    }

    public static AbilityTargetData players(List<UUID> players) {
        return new AbilityTargetData(TargetInputKind.PLAYER_LIST, players, null, List.of(), null);
    }

    public static AbilityTargetData from(AbilityTarget target) {
        // A pattern switch with no default branch must cover every AbilityTarget subtype, so
        // adding a variant requires a new case here.
        return switch (target) {
            case AbilityTarget.NoTarget ignored -> none();
            case AbilityTarget.PlayerTarget value -> player(value.playerId());
            case AbilityTarget.PlayerListTarget value -> players(value.players());
            case AbilityTarget.PlayerRoleGuessTarget value -> new AbilityTargetData(
                    TargetInputKind.PLAYER_ROLE_GUESS, List.of(value.player()), value.roleId(), List.of(), null);
            case AbilityTarget.GuessListTarget value -> new AbilityTargetData(
                    TargetInputKind.GUESS_LIST, List.of(), null, value.guesses(), null);
            case AbilityTarget.TextTarget value -> new AbilityTargetData(
                    TargetInputKind.TEXT, List.of(), null, List.of(), value.text());
            case AbilityTarget.RoleTarget value -> new AbilityTargetData(
                    TargetInputKind.ROLE, List.of(), value.roleId(), List.of(), null);
            case AbilityTarget.PlayerDirectionTarget value -> new AbilityTargetData(
                    TargetInputKind.PLAYER_DIRECTION, List.of(value.playerId()), value.direction().name(), List.of(), null);
        };
    }

    public AbilityTarget toDomain() {
        // A missing kind, like every malformed combination below, ends in a GameRuleException with
        // code INVALID_TARGET rather than a null pointer failure.
        if (kind == null) {
            throw new GameRuleException("INVALID_TARGET");
        }
        return switch (kind) {
            case NONE -> new AbilityTarget.NoTarget();
            case PLAYER -> {
                // Exactly one player is required; an empty list or a list of two UUIDs both fail.
                if (players.size() != 1) {
                    throw new GameRuleException("INVALID_TARGET");
                }
                yield new AbilityTarget.PlayerTarget(players.getFirst());
            }
            // Player lists and guess lists pass through without a size check, so an empty list is
            // accepted for these kinds.
            case PLAYER_LIST -> new AbilityTarget.PlayerListTarget(players);
            case PLAYER_ROLE_GUESS -> {
                if (players.size() != 1 || roleId == null) {
                    throw new GameRuleException("INVALID_TARGET");
                }
                yield new AbilityTarget.PlayerRoleGuessTarget(players.getFirst(), roleId);
            }
            case GUESS_LIST -> new AbilityTarget.GuessListTarget(guesses);
            case TEXT -> {
                if (text == null) {
                    throw new GameRuleException("INVALID_TARGET");
                }
                yield new AbilityTarget.TextTarget(text);
            }
            case ROLE -> {
                if (roleId == null) {
                    throw new GameRuleException("INVALID_TARGET");
                }
                yield new AbilityTarget.RoleTarget(roleId);
            }
            case PLAYER_DIRECTION -> {
                if (players.size() != 1 || roleId == null) {
                    throw new GameRuleException("INVALID_TARGET");
                }
                // valueOf throws IllegalArgumentException for a name that is not a SeatDirection
                // constant, such as a role id sent with this kind, and that is turned into the
                // same INVALID_TARGET error.
                try {
                    yield new AbilityTarget.PlayerDirectionTarget(players.getFirst(), SeatDirection.valueOf(roleId));
                } catch (IllegalArgumentException exception) {
                    throw new GameRuleException("INVALID_TARGET");
                }
            }
        };
    }
}
