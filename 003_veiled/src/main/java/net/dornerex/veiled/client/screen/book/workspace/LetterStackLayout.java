package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.Font;

/** Dynamic-height stack placement with overlapping previews. */
final class LetterStackLayout {
    /**
     * Number of lines a back letter may show, counting a partly visible last line.
     */
    static final int PREVIEW_LINES = 4;

    /** Inset of the text from the paper's top edge. */
    static final int TEXT_INSET = 20;

    private LetterStackLayout() {}

    /** Full preview height of a back letter. */
    static int previewHeight(Font font) {
        return previewHeight(font.lineHeight);
    }

    static int previewHeight(int lineHeight) {
        // For example, lineHeight 9 gives 20 + 3 × 9 + 4 = 51 pixels.
        return TEXT_INSET + (PREVIEW_LINES - 1) * lineHeight + 4;
    }

    /**
     * The height a measured letter shows as a back: its actual height up to the full preview,
     * but never a whole line of empty paper below a short first paragraph.
     */
    static int previewHeight(LetterMeasurement letter, int lineHeight, int maximum) {
        // Clamped at zero so a letter with no lines previews only its inset plus 4.
        int lines = Math.max(0, Math.min(PREVIEW_LINES, letter.text().lines()) - 1);
        return Math.min(maximum, Math.min(letter.height(), TEXT_INSET + lines * lineHeight + 4));
    }

    /**
     * Each letter behind the front shifts 4 pixels right, narrowing all papers. For example,
     * height 300, lineHeight 9 and 3 letters give a minimum paper of 49, preview min(51, 125) = 51
     * and maxHeight 198.
     */
    static Limits limits(int count, UiRect area, int lineHeight) {
        int minimumPaperHeight = 40 + lineHeight;
        int xStep = 4;
        int offsets = Math.max(0, count - 1);
        int paperWidth = area.width() - xStep * offsets;
        if (area.height() >= minimumPaperHeight + offsets && paperWidth > 40) {
            int preview = previewHeight(lineHeight);
            // Previews shrink so every back still fits above a minimal front letter.
            if (count > 1) preview = Math.min(preview, (area.height() - minimumPaperHeight) / (count - 1));
            return new Limits(paperWidth, area.height() - preview * offsets, preview);
        }
        throw new IllegalArgumentException("Letter area must fit borders and one text line");
    }

    /**
     * Stacks letters top to bottom; every letter shows its preview plus the largest shared extra
     * height that still keeps each paper inside the area.
     */
    static List<Placement> place(List<LetterMeasurement> letters, UiRect area, int lineHeight) {
        // Binary-searches the largest extra in [0, area height] that keeps every paper's bottom
        // inside the area. Rounding the candidate up makes each step shrink the range.
        if (letters.isEmpty()) return List.of();
        var result = new ArrayList<Placement>();
        int preview = limits(letters.size(), area, lineHeight).preview();
        int extra = 0;
        int maximum = area.height();
        while (extra < maximum) {
            int candidate = (extra + maximum + 1) / 2;
            int bottom = area.top();
            boolean fits = true;
            for (LetterMeasurement letter : letters) {
                if (bottom + letter.height() > area.bottom()) { fits = false; break; }
                // A letter never advances the next one further than its own height.
                bottom += Math.min(letter.height(), previewHeight(letter, lineHeight, preview) + candidate);
            }
            if (fits) extra = candidate;
            else maximum = candidate - 1;
        }
        int xStep = 4;
        int y = area.top();
        for (int index = 0; index < letters.size(); index++) {
            LetterMeasurement letter = letters.get(index);
            // The 4-pixel step matches the width taken off in limits.
            int x = area.left() + xStep * index;
            UiRect paper = new UiRect(x, y, x + letter.width(), y + letter.height());
            result.add(new Placement(letter, paper));
            y += Math.min(letter.height(), previewHeight(letter, lineHeight, preview) + extra);
        }
        return List.copyOf(result);
    }

    /** Hard size budget and preview ceiling shared by every stack measurement. */
    record Limits(int maxWidth, int maxHeight, int preview) {}

    record Placement(LetterMeasurement letter, UiRect bounds) { LetterModel model() { return letter.model(); } }
}
