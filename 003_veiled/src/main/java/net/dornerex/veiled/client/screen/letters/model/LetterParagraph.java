/*
 * A paragraph built from spans alone gets a line spacing of 2. The span list is always copied into
 * an immutable list.
 */
package net.dornerex.veiled.client.screen.letters.model;

import java.util.List;

/** A paragraph owns its inter-line spacing. */
public record LetterParagraph(List<LetterSpan> spans, int lineSpacing) {
    public LetterParagraph(List<LetterSpan> spans) {
        this(spans, 2);
    }

    public LetterParagraph {
        spans = List.copyOf(spans);
    }
}
