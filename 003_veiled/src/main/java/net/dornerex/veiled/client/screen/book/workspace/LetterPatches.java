/*
 * Sprite positions in the letter sheet, which is a 4×4 grid of 16-pixel patches.
 */
package net.dornerex.veiled.client.screen.book.workspace;

final class LetterPatches {
    static final int SIZE = 16;
    /**
     * Column 0 holds three corner sprites with the fill below them; the first corner is also used
     * next to the close button.
     */
    static final LetterPatch[] CORNERS = {new LetterPatch(0, 0), new LetterPatch(0, 16), new LetterPatch(0, 32)};
    static final LetterPatch FILL = new LetterPatch(0, 48);
    static final LetterPatch[] BORDERS = {
        new LetterPatch(16, 0),
        new LetterPatch(32, 0),
        new LetterPatch(48, 0),
        new LetterPatch(16, 16),
        new LetterPatch(32, 16),
        new LetterPatch(48, 16),
        new LetterPatch(16, 32),
        new LetterPatch(32, 32),
        new LetterPatch(48, 32),
        new LetterPatch(16, 48),
        new LetterPatch(32, 48),
        new LetterPatch(48, 48)
    };

    private LetterPatches() {
    }
}
