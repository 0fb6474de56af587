// Stand-in for the Minecraft client's Font (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures and wraps text; every glyph advances six pixels, lines are nine high. */
public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / ADVANCE);
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public Component substrByWidth(Component text, int maxWidth) {
        return Component.literal(plainSubstrByWidth(text.getString(), maxWidth));
    }

    /** Wraps the text at spaces (or mid-word when a word is too long) and at line breaks. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Styled> chars = new ArrayList<>();
        text.getVisualOrderText().accept((index, style, codePoint) -> chars.add(new Styled(style, codePoint)));
        int fit = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i < chars.size(); i++) {
            int codePoint = chars.get(i).codePoint();
            if (codePoint == '\n') {
                lines.add(line(chars.subList(start, i)));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (codePoint == ' ') lastSpace = i;
            if (i - start + 1 > fit && codePoint != ' ') {
                if (lastSpace > start) {
                    lines.add(line(chars.subList(start, lastSpace)));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(chars.subList(start, i)));
                    start = i;
                }
                lastSpace = -1;
            }
        }
        lines.add(line(chars.subList(start, chars.size())));
        return lines;
    }

    private static FormattedCharSequence line(List<Styled> chars) {
        List<Styled> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            }
            return true;
        };
    }

    /** The characters of a sequence as a plain string. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private record Styled(Style style, int codePoint) {
    }

    public enum DisplayMode {
        POLYGON_OFFSET
    }
}
