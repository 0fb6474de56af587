/*
 * Places the spans of letter paragraphs as measured, pre-styled text runs, either one unbroken
 * line per paragraph or word-wrapped to a pixel width. Both layout passes give uncoloured text
 * dark gray and remove its shadow. Both take each span's click action from the span itself or from
 * a "term:" insertion, and move the line counter by each paragraph's lineSpacing. The returned
 * line count runs from line zero through the last paragraph's final line. unwrappedWidth measures
 * the widest paragraph as a single line.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterParagraph;
import net.dornerex.veiled.client.screen.letters.model.LetterSpan;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Immutable token placement for one editorial layout pass. */
final class LetterTextLayout {
    /**
     * Matches runs of whitespace and runs of non-whitespace in turn, so wrapping can break between
     * words and handle spaces as separate pieces.
     */
    private static final Pattern WORDS = Pattern.compile("\\s+|\\S+");

    /**
     * x and width are font pixels, while line is a line index rather than a pixel y; action may be
     * null for plain text.
     */
    record PositionedSpan(FormattedCharSequence text, int x, int line, int width, LetterAction action) {}
    record Layout(List<PositionedSpan> spans, int lines) {}

    private LetterTextLayout() {}

    /**
     * An explicit span action wins. Otherwise an insertion such as "term:x" becomes OpenTerm("x")
     * with the five-character prefix stripped, and any other insertion, or none, gives null.
     */
    private static LetterAction action(LetterSpan span) {
        if (span.action() != null) return span.action();
        String target = span.text().getStyle().getInsertion();
        return target != null && target.startsWith("term:") ? new LetterAction.OpenTerm(target.substring(5)) : null;
    }

    /**
     * Sums raw span widths per paragraph with no wrapping. An empty paragraph list gives 0.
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

    /**
     * Each paragraph's spans sit left to right on one line starting at x = 0, however wide they
     * get.
     */
    static Layout layoutUnwrapped(List<LetterParagraph> paragraphs, Font font) {
        List<PositionedSpan> positioned = new ArrayList<>();
        int line = 0;
        for (LetterParagraph paragraph : paragraphs) {
            int x = 0;

            for (LetterSpan span : paragraph.spans()) {
                MutableComponent text = span.text().copy()
                        .withStyle(style -> (style.getColor() == null ? style.withColor(ChatFormatting.DARK_GRAY) : style).withoutShadow());
                int width = font.width(text);
                FormattedCharSequence normal = text.getVisualOrderText();

                positioned.add(new PositionedSpan(normal, x, line, width, action(span)));
                x += width;
            }

            // A spacing of 1 puts the next paragraph on the next line, and 2 leaves one empty line
            // between them.
            line += paragraph.lineSpacing();
        }

        return new Layout(List.copyOf(positioned), paragraphs.isEmpty() ? 0 : line - paragraphs.getLast().lineSpacing() + 1);
    }

    /**
     * Width is clamped to at least 1 so font.split always gets a positive width. x and line carry
     * across spans, so consecutive spans of a paragraph flow on the same line.
     */
    static Layout layout(List<LetterParagraph> paragraphs, Font font, int width) {
        width = Math.max(1, width);
        List<PositionedSpan> positioned = new ArrayList<>();
        int x = 0;

        int line = 0;
        for (LetterParagraph paragraph : paragraphs) {
            for (LetterSpan span : paragraph.spans()) {
                Component styled = span.text().copy()
                        .withStyle(style -> (style.getColor() == null ? style.withColor(ChatFormatting.DARK_GRAY) : style).withoutShadow());
                List<Component> pieces = new ArrayList<>();

                // Only spans with no action and no hover event are split into words. Others stay
                // one piece, though font.split below can still break them across lines, and every
                // part keeps the span's action.
                if (span.action() == null && span.text().getStyle().getHoverEvent() == null) {
                    // Each word is rebuilt from the span's plain string and given only the
                    // top-level style of the styled copy.
                    Matcher words = WORDS.matcher(span.text().getString());
                    while (words.find()) pieces.add(Component.literal(words.group()).setStyle(styled.getStyle()));
                } else {
                    pieces.add(styled);
                }

                for (Component piece : pieces) {
                    boolean whitespace = piece.getString().isBlank();
                    int pieceWidth = font.width(piece);

                    // A piece that would overflow starts a new line, unless it is already at
                    // column zero. A piece wider than the whole width is then left for font.split
                    // to break.
                    if (x > 0 && x + pieceWidth > width) {
                        x = 0;
                        line++;
                    }

                    // Whitespace that would open a line is dropped, so wrapped lines never start
                    // with a space.
                    if (whitespace && x == 0) continue;

                    // Mid-line whitespace only advances x and adds no positioned span.
                    if (whitespace) {
                        x += pieceWidth;
                        continue;
                    }

                    // Example: a 150 px word at width 100 comes back as two parts. The second goes
                    // on a new line at x = 0, and x ends at that part's width.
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
            // The next paragraph always restarts at column zero, even if the previous one ended
            // mid-line.
            x = 0;
            line += paragraph.lineSpacing();
        }
        // The line already points past the last used line by the final spacing, so subtracting it
        // and adding one counts through that last line.
        return new Layout(List.copyOf(positioned), paragraphs.isEmpty() ? 0 : line - paragraphs.getLast().lineSpacing() + 1);
    }
}
