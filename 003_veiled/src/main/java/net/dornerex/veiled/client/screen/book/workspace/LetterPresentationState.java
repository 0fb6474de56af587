/*
 * Per-letter view state: closed, unread, pinned and scroll line. Unread is set again whenever the
 * letter's paragraphs change.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.List;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.letters.model.LetterParagraph;

final class LetterPresentationState {
    boolean closed;
    boolean unread;
    boolean pinned;
    int scrollLine;
    private List<LetterParagraph> lastContent;

    LetterPresentationState(boolean closed) {
        this.closed = closed;
        this.unread = true;
    }

    /**
     * The first call only records the content; later calls compare with equals and mark the letter
     * unread if the paragraphs differ.
     */
    void observe(LetterModel letter) {
        var paragraphs = letter.paragraphs();
        if (lastContent != null && !lastContent.equals(paragraphs))
            unread = true;
        lastContent = paragraphs;
    }

    void open() {
        closed = false;
        pinned = false;
    }

    void close() {
        closed = true;
        pinned = false;
    }

    void markRead() {
        unread = false;
    }

    /**
     * Pinning toggles only while the letter is closed; open and close both clear it.
     */
    void togglePin() {
        if (closed)
            pinned = !pinned;
    }
}
