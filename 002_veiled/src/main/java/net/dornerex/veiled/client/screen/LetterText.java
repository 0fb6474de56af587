/*
 * Builds letter spans for game facts such as roles, player names, archetypes, numbers, plain or
 * translated text and roster counts. Only role attaches an action, an OpenRole; every other method
 * returns a LetterSpan.text span. archetype and rosterCount style their text through
 * RoleBookTermStyle with the GameTerm that their id requires.
 */
package net.dornerex.veiled.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.text.GameTerm;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/// Cataloged game facts used directly and by grammatical letter templates.
final class LetterText {
    private LetterText() {}

    static LetterSpan role(BookReferenceView bookReference, String id) {
        // Looks the id up among the book's public roles and throws IllegalArgumentException when
        // none matches.
        RolePublicView role = bookReference.roles().stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown letter role: " + id));
        // The tooltip shows archetype · team on its first line and a gray open-the-book hint below
        // it.
        Component hover = Component.empty()
                .append(VeiledRoleText.archetype(role))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(VeiledRoleText.team(role))
                .append("\n")
                .append(Component.translatable("tooltip.veiled.role.open_book").withStyle(ChatFormatting.GRAY));
        Component component = VeiledRoleText.roleName(role)
                .withStyle(style -> style.withUnderlined(true).withHoverEvent(new HoverEvent.ShowText(hover)));
        // The underlined, hoverable name travels with an OpenRole action that carries the same id.
        return new LetterSpan(component, new LetterAction.OpenRole(id));
    }

    static LetterSpan player(PlayerGameView game, UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("Letter information requires a target player");
        }
        // Falls back to the UUID text when no listed player has that id, so an unknown player
        // still renders.
        Component component = Component.literal(game.players().stream()
                .filter(player -> player.id().equals(id))
                .map(PlayerPublicView::name)
                .findFirst()
                .orElse(id.toString()));
        return LetterSpan.text(component);
    }

    static LetterSpan archetype(String id) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale; the lowercased id
        // feeds both the term lookup and the key archetype.veiled.<id>.
        String key = id.toLowerCase(Locale.ROOT);
        return LetterSpan.text(RoleBookTermStyle.style(GameTerm.require(key),
                Component.translatable("archetype.veiled." + key)));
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

    static LetterSpan rosterCount(String id, int count) {
        // Only a count of exactly 1 picks the singular key; 0 and 3 both pick .plural, and the
        // count is also passed as the translation argument.
        Component text = Component.translatable("letter.veiled.roster.count." + id
                + (count == 1 ? ".singular" : ".plural"), count);
        return LetterSpan.text(RoleBookTermStyle.style(GameTerm.require(id), text));
    }
}
