/*
 * Stacks letters so that each sheet sits 4 pixels right of the one before it and low enough to
 * show a preview strip of its first lines. limits picks the strip height and rejects areas that
 * are too small. place then spreads the leftover height with a binary search and emits one
 * rectangle per letter.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;

/// Position-indexing paper geometry for the stacked letter overview.
final class LetterStackLayout {
    static final int PREVIEW_LINES = 4;
    static final int TEXT_INSET = 20;

    record Limits(int maxWidth, int maxHeight, int preview) {}

    record Placement(LetterMeasurement letter, UiRect bounds) {
        LetterModel model() {
            return letter.model();
        }
    }

    private LetterStackLayout() {}

    static int previewHeight(Font font) {
        Objects.requireNonNull(font);
        // Uses a 9-pixel line height: 20 + 3 * 9 + 4 = 51.
        return previewHeight(9);
    }

    static int previewHeight(int lineHeight) {
        return TEXT_INSET + (PREVIEW_LINES - 1) * lineHeight + 4;
    }

    static int previewHeight(LetterMeasurement letter, int lineHeight, int maximum) {
        // Counts the text lines past the first, capped at three and never negative; 2 lines at
        // line height 9 give 20 + 9 + 4 = 33 before the height caps apply.
        int lines = Math.max(0, Math.min(PREVIEW_LINES, letter.text().lines()) - 1);
        return Math.min(maximum, Math.min(letter.height(), TEXT_INSET + lines * lineHeight + 4));
    }

    /// Chooses the paper width, the maximum paper height and the preview height for a stack of letters.
    static Limits limits(int count, UiRect area, int lineHeight) {
        int minimumPaperHeight = TEXT_INSET * 2 + lineHeight;
        int xStep = 4;
        int offsets = Math.max(0, count - 1);
        int paperWidth = area.width() - xStep * offsets;
        if (area.height() < minimumPaperHeight + offsets || paperWidth <= TEXT_INSET * 2) {
            throw new IllegalArgumentException("Letter area must fit borders and one text line");
        }
        int preview = previewHeight(lineHeight);
        if (count > 1) {
            // Caps the strip so one minimum sheet still fits below all the offsets: 3 letters in a
            // 150-high area at line height 9 give min(51, (150 - 49) / 2) = 50, and a maximum
            // height of 150 - 2 * 50 = 50.
            preview = Math.min(preview, (area.height() - minimumPaperHeight) / (count - 1));
        }
        return new Limits(paperWidth, area.height() - preview * offsets, preview);
    }

    static List<Placement> place(List<LetterMeasurement> letters, UiRect area, int lineHeight) {
        if (letters.isEmpty()) {
            return List.of();
        }
        List<Placement> result = new ArrayList<>();
        // Takes its strip height from limits, so an area that is too small throws here as well.
        int preview = limits(letters.size(), area, lineHeight).preview();
        int extra = 0;

        // Binary search for the largest extra spacing that keeps every letter inside the area.
        int maximum = area.height();
        while (extra < maximum) {
            // Rounds up so the range always shrinks: with extra 3 and maximum 4 the candidate is
            // 4, not 3. If even 1 does not fit, extra stays 0 without being checked.
            int candidate = (extra + maximum + 1) / 2;
            int bottom = area.top();
            boolean fits = true;
            for (LetterMeasurement letter : letters) {
                // Checks each sheet's full height from its stacked top, so the last sheet must end
                // inside the area.
                if (bottom + letter.height() > area.bottom()) {
                    fits = false;
                    break;
                }
                bottom += Math.min(letter.height(), previewHeight(letter, lineHeight, preview) + candidate);
            }
            if (fits) {
                extra = candidate;
            } else {
                maximum = candidate - 1;
            }
        }

        int xStep = 4;
        int y = area.top();
        for (int index = 0; index < letters.size(); index++) {
            LetterMeasurement letter = letters.get(index);
            int x = area.left() + xStep * index;
            UiRect paper = new UiRect(x, y, x + letter.width(), y + letter.height());
            result.add(new Placement(letter, paper));
            y += Math.min(letter.height(), previewHeight(letter, lineHeight, preview) + extra);
        }
        return List.copyOf(result);
    }
}
