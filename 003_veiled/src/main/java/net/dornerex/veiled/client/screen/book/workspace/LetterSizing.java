/*
 * Measures one letter in up to three tries, each returning a LetterMeasurement that holds the
 * model, a size mode, the paper size and the line layout. The natural unwrapped size is kept when
 * it fits both limits. Otherwise the text is rewrapped to the width limit. If that is still too
 * tall, the paper is capped at both limits and marked OVERFLOW, with the full wrapped layout
 * attached.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.minecraft.client.gui.Font;

/**
 * Pure per-letter layout arithmetic: natural size first, then wrapped to the width limit, then
 * clipped to the height limit.
 */
final class LetterSizing {
    private LetterSizing() {}

    static LetterMeasurement measure(LetterModel model, Font font, int maxWidth, int maxHeight) {
        // Padding of 40 covers a 20-unit inset on each side, the same inset LetterStack removes
        // from the paper to get its text bounds.
        int padding = 40;
        int naturalWidth = LetterTextLayout.unwrappedWidth(model.paragraphs(), font) + padding;
        LetterTextLayout.Layout natural = LetterTextLayout.layoutUnwrapped(model.paragraphs(), font);
        int naturalHeight = natural.lines() * font.lineHeight + padding;
        if (naturalWidth <= maxWidth && naturalHeight <= maxHeight) {
            return new LetterMeasurement(model, LetterSizeMode.COMPACT, naturalWidth, naturalHeight, natural);
        }

        // The wrap width leaves out the padding so the paper ends up exactly maxWidth wide; for
        // example, maxWidth 200 wraps text at 160.
        LetterTextLayout.Layout wrapped = LetterTextLayout.layout(model.paragraphs(), font, maxWidth - padding);
        int fittedHeight = wrapped.lines() * font.lineHeight + padding;
        if (fittedHeight <= maxHeight) {
            return new LetterMeasurement(model, LetterSizeMode.FITTED, maxWidth, fittedHeight, wrapped);
        }
        // Here the paper height is clamped to maxHeight while the layout still holds every wrapped
        // line.
        return new LetterMeasurement(model, LetterSizeMode.OVERFLOW, maxWidth, maxHeight, wrapped);
    }
}
