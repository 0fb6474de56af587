/*
 * Builds the LetterSpan pieces that fill letter text slots from game views. Role names become
 * underlined links that open the role and carry a tooltip with archetype, team and an open-book
 * hint. Archetypes and roster counts are styled as game terms. Players, numbers, raw strings and
 * translation keys become plain text spans. An unknown role id or a null player id throws, while a
 * player id missing from the game falls back to its UUID string.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterSpan;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/** Phrase builders for letter text slots. */
final class LetterText {
    private LetterText() {}

    static LetterSpan role(BookReferenceView reference, String roleId) {
        // The role must be in the reference view, otherwise IllegalArgumentException.
        RolePublicView role = reference.roles().stream()
                .filter(candidate -> candidate.id().equals(roleId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown letter role: " + roleId));
        Component tooltip = Component.empty()
                .append(VeiledRoleText.archetype(role))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(VeiledRoleText.team(role))
                .append("\n")
                // Hint that a click opens the role in the book.
                .append(Component.translatable("tooltip.veiled.role.open_book").withStyle(ChatFormatting.GRAY));
        // The underline and the OpenRole action together make the name a clickable link.
        return new LetterSpan(VeiledRoleText.roleName(role).withStyle(style -> style.withUnderlined(true)
                .withHoverEvent(new HoverEvent.ShowText(tooltip))),
                new LetterAction.OpenRole(roleId));
    }

    static LetterSpan player(PlayerGameView game, UUID id) {
        if (id == null) throw new IllegalArgumentException("Letter information requires a target player");
        // If no player in the game has this id, the UUID's string form is shown instead.
        return LetterSpan.text(Component.literal(game.players().stream()
                .filter(player -> player.id().equals(id))
                .map(player -> player.name())
                .findFirst()
                .orElse(id.toString())));
    }

    static LetterSpan archetype(String archetype) {
        // Lowercased with Locale.ROOT so both the term lookup and the translation key use the same
        // id.
        String id = archetype.toLowerCase(Locale.ROOT);
        return LetterSpan.text(RoleBookTermStyle.style(GameTerm.require(id), Component.translatable("archetype.veiled." + id)));
    }

    static LetterSpan number(int value) {
        return LetterSpan.text(Component.literal(Integer.toString(value)));
    }

    static LetterSpan raw(String value) {
        return LetterSpan.text(Component.literal(value));
    }

    static LetterSpan translated(String key) {
        return LetterSpan.text(Component.translatable(key));
    }

    /** A headcount for an archetype, styled as its term, in singular or plural form. */
    static LetterSpan rosterCount(String archetype, int count) {
        // Unlike archetype, the id is used as given, without lowercasing.
        return LetterSpan.text(RoleBookTermStyle.style(GameTerm.require(archetype),
                Component.translatable("letter.veiled.roster.count." + archetype + (count == 1 ? ".singular" : ".plural"), count)));
    }
}
