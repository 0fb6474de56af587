/*
 * Builds the tooltip text for one lunatic decision: the player who made it, the action, the target
 * or the current state, and whether the choice is locked or only selected. summary uses the target
 * text when the decision has a target and a translated state otherwise. target turns each target
 * kind into text and resolves player ids through KnowledgeTextFormatter.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Locale;

import net.dornerex.veiled.client.screen.book.reference.KnowledgeTextFormatter;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class LunaticDecisionText {
    private LunaticDecisionText() {
    }

    static Component summary(PlayerGameView view, LunaticDecisionView decision) {
        // The state's enum constant name is lowercased with Locale.ROOT, so the translation key
        // does not change with the user's locale casing rules.
        var value = decision.target() == null
                ? Component.translatable("gui.veiled.lunatic_state." + decision.state().name().toLowerCase(Locale.ROOT))
                : target(view, decision.target());
        return Component.translatable(
                "tooltip.veiled.lunatic_choice",
                KnowledgeTextFormatter.player(view, decision.sourcePlayer()),
                Component.translatable(decision.actionNameKey()),
                value,
                Component.translatable(decision.locked()
                        ? "tooltip.veiled.lunatic_choice.locked"
                        : "tooltip.veiled.lunatic_choice.selected")
        );
    }

    private static Component target(PlayerGameView view, AbilityTargetData target) {
        // The player list is built for every kind, even kinds that do not use it. Each name is
        // reduced to a plain string and joined with a comma and a space, so any styling from the
        // formatter is lost.
        MutableComponent players = Component.literal(String.join(", ", target.players().stream()
                .map(id -> KnowledgeTextFormatter.player(view, id).getString())
                .toList()));
        return switch (target.kind()) {
            case NONE -> Component.translatable("gui.veiled.lunatic_no_target");
            case TEXT -> Component.literal(target.text());
            case PLAYER -> players;
            // An empty list gets an explicit message here, whereas the PLAYER kind with no ids
            // gives an empty literal.
            case PLAYER_LIST -> target.players().isEmpty()
                    ? Component.translatable("gui.veiled.lunatic_empty_choice")
                    : players;
            case ROLE -> Component.translatable("role.veiled." + target.roleId() + ".name");
            case PLAYER_ROLE_GUESS -> Component.translatable(
                    "gui.veiled.lunatic_guess",
                    players,
                    Component.translatable("role.veiled." + target.roleId() + ".name")
            );
            // For this kind the roleId field holds a direction name, which is lowercased into a
            // gui.veiled.direction key.
            case PLAYER_DIRECTION -> Component.translatable(
                    "gui.veiled.lunatic_direction",
                    players,
                    Component.translatable("gui.veiled.direction." + target.roleId().toLowerCase(Locale.ROOT))
            );
            // Each guess becomes a translated player-and-role string, and the strings are joined
            // as plain text, so the result is literal and not translatable.
            case GUESS_LIST -> Component.literal(String.join(", ", target.guesses().stream()
                    .map(entry -> Component.translatable(
                            "gui.veiled.lunatic_guess",
                            KnowledgeTextFormatter.player(view, entry.player()),
                            Component.translatable("role.veiled." + entry.roleId() + ".name")
                    ).getString())
                    .toList()));
        };
    }
}
