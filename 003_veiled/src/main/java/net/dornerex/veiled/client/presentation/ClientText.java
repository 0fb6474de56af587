/*
 * Builds translatable chat components for phases, roles, abilities, teams, archetypes and counts
 * by joining fixed key prefixes to ids. It also resolves a player UUID to a display name from a
 * game view. No method keeps state; each call builds its result from its arguments alone.
 */
package net.dornerex.veiled.client.presentation;

import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ClientText {
    private ClientText() {
    }

    public static Component phase(MatchPhase phase) {
        // Both night sub-phases share one key. The switch has no default, so a new MatchPhase
        // constant fails to compile until it is mapped here.
        String key = switch (phase) {
            case STARTING -> "phase.veiled.starting";
            case MORNING -> "phase.veiled.morning";
            case FREE_DAY -> "phase.veiled.free_day";
            case MEETING -> "phase.veiled.meeting";
            case RETURN_HOME -> "phase.veiled.return_home";
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> "phase.veiled.night";
            case GAME_END -> "phase.veiled.game_end";
        };
        return Component.translatable(key);
    }

    public static Component role(String id) {
        return Component.translatable("role.veiled." + id + ".name");
    }

    public static Component ability(String id) {
        return Component.translatable("ability.veiled." + id + ".name");
    }

    public static Component abilityDescription(String id) {
        return Component.translatable("ability.veiled." + id + ".description");
    }

    public static Component team(String name) {
        // Lowercasing with Locale.ROOT keeps the key the same under any default locale, so "GOOD"
        // always becomes "team.veiled.good".
        return Component.translatable("team.veiled." + name.toLowerCase(Locale.ROOT));
    }

    public static Component archetype(String name) {
        return Component.translatable("archetype.veiled." + name.toLowerCase(Locale.ROOT));
    }

    public static MutableComponent count(long count, String keyRoot) {
        // Only a count of exactly 1 takes the singular key; 0 and every other value use ".many".
        // The count is also passed as the format argument.
        String suffix = count == 1 ? ".one" : ".many";
        return Component.translatable(keyRoot + suffix, count);
    }

    public static String playerName(PlayerGameView game, UUID playerId) {
        // A null id renders as a dash. An id with no matching player falls back to its UUID
        // string, and the first match wins if ids repeat.
        if (playerId == null) {
            return "-";
        }
        return game.players().stream()
                .filter(player -> player.id().equals(playerId))
                .map(PlayerPublicView::name)
                .findFirst()
                .orElse(playerId.toString());
    }
}
