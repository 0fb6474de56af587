/*
 * Turns markup strings into styled components for the role book and finds which link sits under
 * the mouse. parse walks the tokens from VeiledMarkup and stores each link's id in the style's
 * insertion field with a "term:" or "role:" prefix. targetAt later wraps the same component at the
 * same width, finds the glyph under a point and turns that prefix back into a Target. The two only
 * agree when callers pass the component and width used for drawing, with coordinates relative to
 * the text's top-left corner.
 */
package net.dornerex.veiled.client.screen.book.reference;

import java.util.List;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.content.core.roles.state.RationalChance;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.dornerex.veiled.presentation.text.VeiledMarkup;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

// Region: interactive role-book rich text
public final class RoleBookText {
    /**
     * Link kinds a hit test can yield, one per insertion prefix that parse writes; the id is the
     * text after the prefix.
     */
    public sealed interface Target permits Target.Term, Target.Role {
        record Term(String id) implements Target {}
        record Role(String id) implements Target {}
    }

    private RoleBookText() {}

    /**
     * getString flattens the translation to a plain string, so markup written in the language
     * entry is parsed, while any styling on the translated component itself is dropped.
     */
    public static Component translated(String key) {
        return parse(Component.translatable(key).getString());
    }

    /**
     * Narrows targetAt to terms: a role link and a miss both give null.
     */
    public static String termAt(Font font, Component component, int width, double x, double y) {
        Target target = targetAt(font, component, width, x, y);
        return target instanceof Target.Term term ? term.id() : null;
    }

    public static Target targetAt(Font font, Component component, int width, double x, double y) {
        if (x < 0 || x >= width || y < 0) return null;
        List<FormattedCharSequence> lines = font.split(component, Math.max(1, width));
        // The cast binds to y before the division, so for non-negative y this is floor division;
        // with a line height of 9, y = 20.5 gives 20 / 9 = 2, the third line.
        int line = (int) y / font.lineHeight;
        if (line >= lines.size()) return null;
        // One-element arrays are mutable holders the lambda can update; cursor is the running left
        // edge of the current glyph.
        int[] cursor = new int[]{0};
        String[] target = new String[]{null};
        lines.get(line).accept((index, style, codePoint) -> {
            int next = cursor[0] + font.width(FormattedCharSequence.codepoint(codePoint, style));
            // The first glyph whose right edge passes x wins, and returning false stops the visit;
            // a point past the end of the line leaves target null.
            if (x < next) {
                target[0] = style.getInsertion();
                return false;
            }
            cursor[0] = next;
            return true;
        });
        if (target[0] == null) return null;
        if (target[0].startsWith("term:")) return new Target.Term(target[0].substring("term:".length()));
        if (target[0].startsWith("role:")) return new Target.Role(target[0].substring("role:".length()));
        // Insertions with any other prefix are not treated as links.
        return null;
    }

    public static Component parse(String input) {
        // TEXT tokens have no style of their own, so they take this dark gray, shadowless root
        // style.
        MutableComponent result = Component.empty().withStyle(style -> style.withColor(ChatFormatting.DARK_GRAY).withoutShadow());
        VeiledMarkup.Parsed markup = VeiledMarkup.parse(input);
        for (var token : markup.tokens()) {
            switch (token.kind()) {
                case TEXT -> result.append(token.visible());
                case TERM -> result.append(RoleBookTermStyle.style(GameTerm.require(token.id()), Component.literal(token.visible())));
                case CHANCE -> {
                    RationalChance chance = RoleBookChances.require(token.id());
                    // Chances carry the fixed insertion term:may, so clicking one resolves to
                    // Target.Term("may"); the tooltip shows the chance's numerator and
                    // denominator.
                    result.append(Component.literal(token.visible()).withStyle(style -> style
                            .withColor(ChatFormatting.GOLD)
                            .withInsertion("term:may")
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("tooltip.veiled.chance", chance.numerator(), chance.denominator())))));
                }
                case ROLE -> {
                    RolePublicView view = ClientBookReferenceState.role(token.id()).orElse(null);
                    // A role the client has no reference data for is shown as plain text with no
                    // link or tooltip.
                    if (view == null) {
                        result.append(token.visible());
                        continue;
                    }
                    Component hover = Component.empty()
                            .append(VeiledRoleText.roleName(view))
                            .append("\n")
                            .append(VeiledRoleText.archetype(view))
                            .append(Component.literal(" · "))
                            .append(VeiledRoleText.team(view))
                            .append("\n")
                            .append(Component.translatable("tooltip.veiled.role.open"));
                    // The role: prefix plus the token id is what targetAt decodes into
                    // Target.Role.
                    result.append(Component.literal(token.visible()).withStyle(style -> style
                            .withUnderlined(true)
                            .withInsertion("role:" + token.id())
                            .withHoverEvent(new HoverEvent.ShowText(hover))));
                }
            }
        }
        return result;
    }
}
