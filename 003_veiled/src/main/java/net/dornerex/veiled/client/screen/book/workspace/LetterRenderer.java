/*
 * Draws letter paper with a close corner. Each letter id gets a random seed the first time it is
 * seen and reuses it, so the same letter keeps the same paper look.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class LetterRenderer {
    private final LetterPaperRenderer paperRenderer = new LetterPaperRenderer();
    /**
     * Seeds are only ever added, one per letter id.
     */
    private final Map<String, Long> seeds = new HashMap<>();

    void extract(GuiGraphicsExtractor graphics, LetterModel model, UiRect paper, boolean closeHovered) {
        long seed = seeds.computeIfAbsent(
            model.id(),
            ignored -> ThreadLocalRandom.current().nextLong()
        );
        paperRenderer.extract(graphics, paper, seed, true, closeHovered);
    }
}
