/*
 * A paragraph of spans with its line spacing, which defaults to 2. The spans are copied into an
 * unmodifiable list.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

record LetterParagraph(List<LetterSpan> spans, int lineSpacing) {
    static final int DEFAULT_LINE_SPACING = 2;

    LetterParagraph(List<LetterSpan> spans) {
        this(spans, DEFAULT_LINE_SPACING);
    }

    LetterParagraph {
        spans = List.copyOf(spans);
    }
}
