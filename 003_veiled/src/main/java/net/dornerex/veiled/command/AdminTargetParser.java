/*
 * Parses the text an admin types for an ability target into an AbilityTarget, with the expected
 * shape chosen by the target's input kind. Player references go through the supplied resolver,
 * lists are comma-separated, and guesses and directions use a "player=value" pair. Malformed input
 * throws a GameRuleException with the code INVALID_ADMIN_TARGET.
 */
package net.dornerex.veiled.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.ability.target.SeatDirection;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.session.error.GameRuleException;

public final class AdminTargetParser {
    private AdminTargetParser() {}

    public static AbilityTarget parse(
        TargetInputKind kind, String raw, Function<String, UUID> participant
    ) {
        String value = raw.trim();
        return switch (kind) {
            case NONE -> {
                // A kind with no target still has to be typed explicitly as "none".
                if (!value.equalsIgnoreCase("none")) throw invalid();
                yield new AbilityTarget.NoTarget();
            }
            case PLAYER -> new AbilityTarget.PlayerTarget(participant.apply(nonempty(value)));
            case PLAYER_LIST -> new AbilityTarget.PlayerListTarget(values(value).stream()
                .map(participant).toList());
            case ROLE -> new AbilityTarget.RoleTarget(nonempty(value));
            case PLAYER_ROLE_GUESS -> {
                String[] pair = pair(value);
                yield new AbilityTarget.PlayerRoleGuessTarget(participant.apply(pair[0]), pair[1]);
            }
            case GUESS_LIST -> new AbilityTarget.GuessListTarget(values(value).stream().map(entry -> {
                String[] pair = pair(entry);
                return new PlayerRoleGuess(participant.apply(pair[0]), pair[1]);
            }).toList());
            case PLAYER_DIRECTION -> {
                String[] pair = pair(value);
                yield new AbilityTarget.PlayerDirectionTarget(participant.apply(pair[0]),
                    switch (pair[1].toLowerCase(Locale.ROOT)) {
                        case "clockwise" -> SeatDirection.CLOCKWISE;
                        case "counterclockwise" -> SeatDirection.COUNTERCLOCKWISE;
                        default -> throw invalid();
                    });
            }
            // Text is passed on as typed, neither trimmed nor parsed.
            case TEXT -> new AbilityTarget.TextTarget(raw);
        };
    }

    /**
     * "none" gives an empty list; otherwise "a, b" gives [a, b]. The -1 limit keeps trailing empty
     * entries, so "a," fails instead of silently dropping the blank.
     */
    private static List<String> values(String value) {
        if (value.equalsIgnoreCase("none")) return List.of();
        return Arrays.stream(value.split(",", -1)).map(String::trim)
            .map(AdminTargetParser::nonempty).toList();
    }

    /**
     * Exactly one "=" is required: "p=role" splits into [p, role], while "p=a=b" and "p" are
     * rejected, and so is either side being blank after trimming.
     */
    private static String[] pair(String value) {
        String[] parts = value.split("=", -1);
        if (parts.length != 2) throw invalid();
        return new String[] {nonempty(parts[0].trim()), nonempty(parts[1].trim())};
    }

    private static String nonempty(String value) {
        if (value.isEmpty()) throw invalid();
        return value;
    }

    /**
     * Returns the exception rather than throwing it so that callers can use throw invalid() inside
     * expressions and switch arms.
     */
    private static GameRuleException invalid() {
        return new GameRuleException("INVALID_ADMIN_TARGET");
    }
}
