/*
 * Mutable display state for one letter: closed, pinned, unread, and the scroll line. A new letter
 * starts unread, pinning toggles only while the letter is closed, and opening or closing always
 * clears the pin.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

final class LetterPresentationState {
    boolean closed;
    boolean pinned;
    boolean unread;
    int scrollLine;
    private List<LetterParagraph> lastContent;

    LetterPresentationState(boolean initiallyClosed) {
        closed = initiallyClosed;
        unread = true;
    }

    void observe(LetterModel model) {
        // The first observation only records the content. Any later change in the paragraphs marks
        // the letter unread again.
        if (lastContent != null && !lastContent.equals(model.paragraphs())) {
            unread = true;
        }
        lastContent = model.paragraphs();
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

    void togglePin() {
        if (closed) {
            pinned = !pinned;
        }
    }
}
