/*
 * Colors a term's visible text by category and attaches a hover tooltip. The tooltip shows the
 * term's name in bold, its description with markup stripped to plain text, and an optional action
 * hint. The insertion "term:" plus the id is what RoleBookText.termAt reads back to find which
 * term is under the cursor.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.text.GameTerm;
import net.dornerex.veiled.text.VeiledMarkup;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

final class RoleBookTermStyle {
    private RoleBookTermStyle() {}

    static Component style(GameTerm term, Component visible) {
        return style(term, visible, null);
    }

    /**
     * The hint is set off by a blank line and colored gray, and it is left out when null.
     */
    static Component style(GameTerm term, Component visible, Component actionHint) {
        ChatFormatting color = color(term);
        MutableComponent tooltip = Component.empty()
                .append(Component.translatable(term.nameTranslationKey()).withStyle(color, ChatFormatting.BOLD))
                .append("\n")
                .append(Component.literal(VeiledMarkup.parse(Component.translatable(term.descriptionTranslationKey()).getString()).plainText()).withStyle(ChatFormatting.GRAY));
        if (actionHint != null) tooltip.append("\n\n").append(actionHint.copy().withStyle(ChatFormatting.GRAY));
        return visible.copy().withStyle(s -> s.withColor(color).withInsertion("term:" + term.id()).withHoverEvent(new HoverEvent.ShowText(tooltip)));
    }

    /**
     * Terms not listed fall through to dark purple.
     */
    private static ChatFormatting color(GameTerm term) {
        return switch (term) {
            case GOOD, GOOD_VICTORY, SAFE, LIVING, RETURN_TO_LIFE, PROTECTION -> ChatFormatting.DARK_GREEN;
            case EVIL, EVIL_VICTORY, NIGHT_KILL, EVIL_NIGHT_KILL, INSTIGATOR_NIGHT_KILL, UNSTOPPABLE, EXECUTION, SUCCESSION, REDIRECTION, INSTIGATOR -> ChatFormatting.DARK_RED;
            case VILLAGER, NEIGHBOUR, ALIVE_NEIGHBOUR -> ChatFormatting.DARK_AQUA;
            case BURDENER -> ChatFormatting.GOLD;
            case ACCOMPLICE -> ChatFormatting.RED;
            case NOMINEE, NOMINATOR, NOMINATION, EXECUTION_BOARD, QUALIFY_FOR_EXECUTION_BOARD, PLACEMENT_SCORE, PASSING_THRESHOLD, VALID_YES_VOTE, BASE_VOTE, EFFECTIVE_VOTE -> ChatFormatting.BLUE;
            case DEAD -> ChatFormatting.DARK_GRAY;
            default -> ChatFormatting.DARK_PURPLE;
        };
    }
}
