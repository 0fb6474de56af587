/*
 * Turns game terms into translatable components by building keys under the veiled namespace, so
 * the shown text comes from the client's language files. Enum-like names are lowercased before
 * use, and count picks a singular or plural key. playerName instead resolves a display name from
 * the game view.
 */
package net.dornerex.veiled.client;

import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds translatable components for game terms shown to players. */
public final class ClientText {
    private ClientText() {
    }

    public static Component phase(MatchPhase phase) {
        String key = switch (phase) {
            case STARTING -> "phase.veiled.starting";
            case MORNING -> "phase.veiled.morning";
            case FREE_DAY -> "phase.veiled.free_day";
            case MEETING -> "phase.veiled.meeting";
            case RETURN_HOME -> "phase.veiled.return_home";
            // Both night phases share one label.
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
        // Locale.ROOT keeps lowercasing independent of the user's locale, so the same key is built
        // on every machine.
        return Component.translatable("team.veiled." + name.toLowerCase(Locale.ROOT));
    }

    public static Component archetype(String name) {
        return Component.translatable("archetype.veiled." + name.toLowerCase(Locale.ROOT));
    }

    public static MutableComponent count(long count, String keyRoot) {
        // Only exactly 1 uses ".one"; 0 and 2 both use ".many". The count is passed as the
        // translation argument.
        String suffix = count == 1 ? ".one" : ".many";
        return Component.translatable(keyRoot + suffix, count);
    }

    public static String playerName(PlayerGameView view, UUID id) {
        // A null id shows "-", and an id not among the view's players falls back to the UUID's
        // string form.
        if (id == null) return "-";
        return view.players().stream()
                .filter(player -> player.id().equals(id))
                .map(player -> player.name())
                .findFirst()
                .orElse(id.toString());
    }
}
