/*
 * Value for one revision of a document: each change method returns a new record with the revision
 * raised by one instead of mutating this one. Editable records change text through edit. detach
 * turns any record into a fixed torn page, and transform turns a fixed torn page into a letter,
 * contract or last will first signed by its new author. sign appends a contract signature and
 * makes the record fixed.
 */
package net.dornerex.veiled.game.items.document;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Immutable revision of a document's semantic content. */
public record DocumentRecord(
        UUID id,
        Kind kind,
        String text,
        long revision,
        boolean editable,
        UUID parentNotebook,
        UUID author,
        List<UUID> signatures,
        UUID recipient) {
    public enum Kind {
        NOTEBOOK_PAGE,
        TORN_PAGE,
        LETTER,
        CONTRACT,
        LAST_WILL,
        PHOTOGRAPH
    }

    public DocumentRecord {
        // Author, recipient and parent notebook may be null; id, kind, text, signatures and a
        // non-negative revision are required, and signatures are copied, which rejects null
        // entries.
        if (id == null || kind == null || text == null || revision < 0L || signatures == null) {
            throw new IllegalArgumentException("Invalid document record");
        }
        signatures = List.copyOf(signatures);
    }

    public DocumentRecord edit(String nextText) {
        // Keeps editable true and the parent notebook; a null nextText is rejected by the
        // constructor.
        if (!editable) throw new IllegalStateException("Document is immutable");
        return new DocumentRecord(
                id,
                kind,
                nextText,
                revision + 1L,
                true,
                parentNotebook,
                author,
                signatures,
                recipient);
    }

    /**
     * Turns the document into an immutable torn page without a parent notebook.
     */
    public DocumentRecord detach(UUID nextAuthor) {
        // Works from any state: e.g. revision 3 gives revision 4, kind TORN_PAGE, not editable,
        // parent cleared, and signatures and recipient kept.
        return new DocumentRecord(
                id,
                Kind.TORN_PAGE,
                text,
                revision + 1L,
                false,
                null,
                nextAuthor,
                signatures,
                recipient);
    }

    public DocumentRecord transform(Kind nextKind, UUID nextAuthor, UUID nextRecipient) {
        // Only a fixed torn page can become LETTER, CONTRACT or LAST_WILL; e.g. a torn page at
        // revision 4 turned into a CONTRACT by author A gives revision 5 with signatures [A]. Any
        // other combination throws.
        if (!editable && kind == Kind.TORN_PAGE && nextKind != Kind.NOTEBOOK_PAGE && nextKind != Kind.TORN_PAGE
                && nextKind != Kind.PHOTOGRAPH) {
            return new DocumentRecord(
                    id,
                    nextKind,
                    text,
                    revision + 1L,
                    false,
                    null,
                    nextAuthor,
                    List.of(nextAuthor),
                    nextRecipient);
        }
        throw new IllegalStateException("Unsupported document transformation");
    }

    public DocumentRecord sign(UUID signer) {
        // The author cannot sign their own contract and nobody signs twice; a null signer ends in
        // NullPointerException.
        if (kind != Kind.CONTRACT || signatures.contains(signer) || signer.equals(author)) {
            throw new IllegalStateException("Contract cannot accept this signature");
        }
        ArrayList<UUID> next = new ArrayList<>(signatures);
        next.add(signer);
        // Signing makes the record fixed and drops its parent notebook; e.g. signatures [A] and
        // signer B give [A, B] at the next revision.
        return new DocumentRecord(
                id,
                kind,
                text,
                revision + 1L,
                false,
                null,
                author,
                next,
                recipient);
    }
}
