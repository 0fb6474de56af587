/*
 * Pairs a letter model with its chosen size mode, width, height and text layout; the letter
 * scrolls only in overflow mode.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;

record LetterMeasurement(LetterModel model, LetterSizeMode mode, int width, int height,
                         LetterTextLayout.Layout text) {
    boolean scrollable() {
        return mode == LetterSizeMode.OVERFLOW;
    }
}
