/*
 * Decorates visible Book text as a game term with three parts: a colour by term group, an
 * insertion string, and a hover tooltip holding the term's name and description.
 */
package net.dornerex.veiled.client.screen.book.reference;

import net.dornerex.veiled.presentation.text.GameTerm;
import net.dornerex.veiled.presentation.text.VeiledMarkup;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/** Applies the shared term colour, insertion and tooltip to Book text. */
public final class RoleBookTermStyle {
    private RoleBookTermStyle() {}

    public static Component style(GameTerm term, Component visible) {
        return style(term, visible, null);
    }

    /** Appends {@code actionHint} to the tooltip when present. */
    public static Component style(GameTerm term, Component visible, Component actionHint) {
        // The tooltip shows the term name in bold in the term colour, then the translated
        // description with its markup parsed and flattened to gray plain text.
        ChatFormatting color = color(term);
        var tooltip = Component.empty()
                .append(Component.translatable(term.nameTranslationKey()).withStyle(color, ChatFormatting.BOLD))
                .append("\n")
                .append(Component.literal(VeiledMarkup.parse(Component.translatable(term.descriptionTranslationKey()).getString()).plainText()).withStyle(ChatFormatting.GRAY));
        // The hint follows a blank line and is copied, so the caller's component keeps its own
        // style.
        if (actionHint != null) tooltip.append("\n\n").append(actionHint.copy().withStyle(ChatFormatting.GRAY));
        // Works on a copy, so the passed component is left as it is. The style operator keeps the
        // copy's other attributes and only sets the colour, the term: insertion and the tooltip.
        return visible.copy().withStyle(style -> style
                .withColor(color)
                .withInsertion("term:" + term.id())
                .withHoverEvent(new HoverEvent.ShowText(tooltip)));
    }

    public static ChatFormatting color(GameTerm term) {
        return switch (term) {
            case GOOD, GOOD_VICTORY, SAFE, LIVING, RETURN_TO_LIFE, PROTECTION -> ChatFormatting.DARK_GREEN;
            case EVIL, EVIL_VICTORY, NIGHT_KILL, EVIL_NIGHT_KILL, INSTIGATOR, SUCCESSION,
                    EXECUTION, REDIRECTION, UNSTOPPABLE, INSTIGATOR_NIGHT_KILL -> ChatFormatting.DARK_RED;
            case ACCOMPLICE -> ChatFormatting.RED;
            case BURDENER -> ChatFormatting.GOLD;
            case VILLAGER, NEIGHBOUR, ALIVE_NEIGHBOUR -> ChatFormatting.DARK_AQUA;
            case DEAD, NEUTRAL -> ChatFormatting.DARK_GRAY;
            case BASE_VOTE, VALID_YES_VOTE, PASSING_THRESHOLD, PLACEMENT_SCORE,
                    QUALIFY_FOR_EXECUTION_BOARD, EXECUTION_BOARD, NOMINATION, NOMINATOR,
                    NOMINEE, EFFECTIVE_VOTE -> ChatFormatting.BLUE;
            // Terms not listed in any group fall back to dark purple.
            default -> ChatFormatting.DARK_PURPLE;
        };
    }
}
