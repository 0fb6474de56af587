/*
 * Pairs a letter with its chosen size mode, pixel size and laid-out text.
 */
package net.dornerex.veiled.client.screen;

record LetterMeasurement(LetterModel model, LetterSizeMode mode, int width, int height, LetterTextLayout.Layout text) {
    boolean scrollable() {
        return mode == LetterSizeMode.OVERFLOW;
    }
}
