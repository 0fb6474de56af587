/*
 * An identified letter of a given kind; List.copyOf stores the paragraphs unmodifiable.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

record LetterModel(String id, LetterKind kind, List<LetterParagraph> paragraphs) {
    LetterModel {
        paragraphs = List.copyOf(paragraphs);
    }
}
