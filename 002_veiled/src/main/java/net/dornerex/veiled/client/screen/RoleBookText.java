/*
 * Turns translated strings that carry markup into styled book text, and finds the term under a
 * point in that text. Terms, chance values and known roles each become hoverable segments that
 * carry an insertion string. termAt only resolves insertions that carry the "term:" prefix.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.game.core.RationalChance;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.text.GameTerm;
import net.dornerex.veiled.text.VeiledMarkup;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

final class RoleBookText {

    private RoleBookText() {}

    static Component translated(String key) {
        return parse(Component.translatable(key).getString());
    }

    /**
     * x and y are relative to the text's top-left corner. The text must be wrapped at the same
     * width used to draw it, or the line breaks will not match.
     */
    static String termAt(Font font, Component text, int width, double x, double y) {
        if (x < 0 || x >= width || y < 0) {
            return null;
        }
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        int line = (int) y / font.lineHeight;
        if (line >= lines.size()) {
            return null;
        }
        int[] cursor = {0};
        String[] link = {null};
        // Adds up glyph widths until the total passes x, then takes that glyph's insertion; e.g.
        // with glyphs 6 wide, x = 13 stops at the third glyph, where the running total first
        // reaches 18. A point past the end of the line finds no glyph and returns null.
        lines.get(line).accept((index, style, codePoint) -> {
            cursor[0] += font.width(FormattedCharSequence.codepoint(codePoint, style));
            if (x >= cursor[0]) {
                return true;
            }
            link[0] = style.getInsertion();
            return false;
        });
        String target = link[0];
        // Only "term:" insertions give a result, so chance values resolve to "may" while role
        // links, whose insertion is the bare role id, give null.
        return target != null && target.startsWith("term:") ? target.substring("term:".length()) : null;
    }

    static Component parse(String input) {
        // Later segments are appended to this dark gray base without a shadow, and they set only
        // the style attributes they change.
        MutableComponent result = Component.empty().withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withoutShadow());
        for (VeiledMarkup.Token token : VeiledMarkup.parse(input).tokens()) {
            switch (token.kind()) {
                case TEXT -> result.append(token.visible());
                case TERM -> result.append(RoleBookTermStyle.style(GameTerm.require(token.id()), Component.literal(token.visible())));
                case CHANCE -> {
                    RationalChance chance = RoleBookChances.require(token.id());
                    result.append(Component.literal(token.visible()).withStyle(s -> s.withColor(ChatFormatting.GOLD).withInsertion("term:may").withHoverEvent(new HoverEvent.ShowText(Component.translatable("tooltip.veiled.chance", chance.numerator(), chance.denominator())))));
                }
                case ROLE -> {
                    RolePublicView role = ClientBookReferenceState.role(token.id()).orElse(null);
                    // A role missing from the client's reference state falls back to plain text,
                    // with no link or tooltip.
                    if (role == null) {
                        result.append(token.visible());
                        continue;
                    }
                    Component hover = Component.empty().append(VeiledRoleText.roleName(role)).append("\n").append(VeiledRoleText.archetype(role)).append(Component.literal(" · ")).append(VeiledRoleText.team(role)).append("\n").append(Component.translatable("tooltip.veiled.role.open"));
                    result.append(Component.literal(token.visible()).withStyle(s -> s.withUnderlined(true).withInsertion(token.id()).withHoverEvent(new HoverEvent.ShowText(hover))));
                }
            }
        }
        return result;
    }
}
