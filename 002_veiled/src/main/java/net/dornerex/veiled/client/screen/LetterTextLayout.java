/*
 * Turns paragraphs of letter spans into positioned text runs measured with a Font. layoutUnwrapped
 * puts each paragraph on a single line. layout wraps at a pixel width, splits plain spans into
 * words and keeps spans that have an action or hover whole. Both paint uncolored text dark gray
 * with no shadow, resolve clicks through action, and count lines from each paragraph's
 * lineSpacing.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/// Pure wrapping and reflow for letter spans.
final class LetterTextLayout {
    /**
     * Alternates runs of whitespace and non-whitespace, so successive matches cover the whole
     * string.
     */
    private static final Pattern WORDS = Pattern.compile("\\s+|\\S+");

    record PositionedSpan(FormattedCharSequence text, int x, int line, int width, LetterAction action) {}

    record Layout(List<PositionedSpan> spans, int lines) {}

    private LetterTextLayout() {}

    /**
     * An explicit action wins; otherwise a style insertion such as term:x becomes OpenTerm with x,
     * and anything else gives no action.
     */
    private static LetterAction action(LetterSpan span) {
        if (span.action() != null) {
            return span.action();
        }
        String target = span.text().getStyle().getInsertion();
        return target != null && target.startsWith("term:")
                ? new LetterAction.OpenTerm(target.substring("term:".length()))
                : null;
    }

    /**
     * Sums span widths as given, before the layout styling, and returns the widest paragraph.
     */
    static int unwrappedWidth(List<LetterParagraph> paragraphs, Font font) {
        int widest = 0;
        for (LetterParagraph paragraph : paragraphs) {
            int width = 0;
            for (LetterSpan span : paragraph.spans()) {
                width += font.width(span.text());
            }
            widest = Math.max(widest, width);
        }
        return widest;
    }

    static Layout layoutUnwrapped(List<LetterParagraph> paragraphs, Font font) {
        List<PositionedSpan> positioned = new ArrayList<>();
        int line = 0;
        for (LetterParagraph paragraph : paragraphs) {
            int x = 0;
            for (LetterSpan span : paragraph.spans()) {
                MutableComponent text = span.text().copy().withStyle(style -> (style.getColor() == null
                                ? style.withColor(ChatFormatting.DARK_GRAY) : style).withoutShadow());
                int width = font.width(text);
                FormattedCharSequence normal = text.getVisualOrderText();
                positioned.add(new PositionedSpan(normal, x, line, width, action(span)));
                x += width;
            }
            line += paragraph.lineSpacing();
        }
        return new Layout(List.copyOf(positioned), paragraphs.isEmpty() ? 0
                : line - paragraphs.getLast().lineSpacing() + 1);
    }

    static Layout layout(List<LetterParagraph> paragraphs, Font font, int width) {
        width = Math.max(1, width);
        List<PositionedSpan> positioned = new ArrayList<>();
        int x = 0;
        int line = 0;
        for (LetterParagraph paragraph : paragraphs) {
            for (LetterSpan span : paragraph.spans()) {
                Component styled = span.text().copy().withStyle(style -> (style.getColor() == null
                        ? style.withColor(ChatFormatting.DARK_GRAY) : style).withoutShadow());
                List<Component> pieces = new ArrayList<>();
                // A span with a click or hover target stays one piece; other text becomes word and
                // space pieces that share the styled span's style.
                if (span.action() != null || span.text().getStyle().getHoverEvent() != null) {
                    pieces.add(styled);
                } else {
                    Matcher words = WORDS.matcher(span.text().getString());
                    while (words.find()) {
                        pieces.add(Component.literal(words.group()).setStyle(styled.getStyle()));
                    }
                }
                for (Component piece : pieces) {
                    boolean whitespace = piece.getString().isBlank();
                    int pieceWidth = font.width(piece);
                    // Wraps before a piece that would overflow unless the piece already starts the
                    // line: at width 50, aa (20) takes x 0, a space (4) moves x to 24, and bb (20)
                    // still fits at x 24.
                    if (x > 0 && x + pieceWidth > width) {
                        x = 0;
                        line++;
                    }
                    // Spaces at the start of a line are dropped, including one that just caused a
                    // wrap; other spaces only advance x and emit nothing.
                    if (whitespace && x == 0) {
                        continue;
                    }
                    if (whitespace) {
                        x += pieceWidth;
                        continue;
                    }
                    // The font splits a piece wider than the line; each chunk after the first
                    // starts a new line and keeps the span's action.
                    List<FormattedCharSequence> wrapped = font.split(piece, width);
                    for (int index = 0; index < wrapped.size(); index++) {
                        if (index > 0) {
                            x = 0;
                            line++;
                        }
                        FormattedCharSequence text = wrapped.get(index);
                        int textWidth = font.width(text);
                        positioned.add(new PositionedSpan(text, x, line, textWidth, action(span)));
                        x += textWidth;
                    }
                }
            }
            x = 0;
            line += paragraph.lineSpacing();
        }
        return new Layout(List.copyOf(positioned), paragraphs.isEmpty() ? 0
                : line - paragraphs.getLast().lineSpacing() + 1);
    }
}
