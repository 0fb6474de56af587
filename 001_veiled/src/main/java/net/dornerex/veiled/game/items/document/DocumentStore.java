/*
 * Keeps the in-memory state for written documents: each document record by id, each notebook's
 * page layout by notebook item id, and the link from a physical item to the document it carries.
 * The direct mutators edit, detach, transform and sign replace a record at once, and only edit is
 * guarded by an exact revision match. The prepare methods check a request against current state
 * and return a companion. Its validateCurrent repeats the checks by reference identity, and its
 * applyPrepared writes all the related map entries, so nothing in the store changes until
 * applyPrepared is called.
 */
package net.dornerex.veiled.game.items.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.transaction.PreparedItemCompanion;

/**
 * Document authority with notebook invariants and item-bound physical references.
 */
public final class DocumentStore {
    /**
     * Every notebook page and every torn or sealed document, keyed by its own id; each change
     * stores the record returned by the change rather than modifying the stored one in place.
     */
    private final Map<UUID, DocumentRecord> documents = new HashMap<>();
    /**
     * Notebook item id to its 20-position page layout; only createNotebook adds keys, while
     * replaceNotebook and the tear-out apply overwrite existing ones.
     */
    private final Map<UUID, NotebookState> notebooks = new HashMap<>();
    /**
     * Physical item id to document id; each item can be linked once, since every linking path here
     * rejects an item that already has an entry.
     */
    private final Map<UUID, UUID> physicalDocuments = new HashMap<>();

    /**
     * Creates a notebook with 20 blank, editable pages, each with its own stable identity.
     *
     * @param itemId owning notebook item
     *
     * @return notebook
     */
    public NotebookState createNotebook(UUID itemId) {
        // A second call for the same item throws instead of replacing the layout, which would
        // leave the earlier page records unreachable.
        if (this.notebooks.containsKey(itemId)) {
            throw new IllegalStateException("Notebook already initialized");
        }
        List<UUID> pages = new ArrayList<>(20);
        for (int i = 0; i < 20; i++) {
            UUID pageId = UUID.randomUUID();
            pages.add(pageId);
            // Each page is created as a NOTEBOOK_PAGE record tied to the notebook item id.
            this.documents.put(pageId, new DocumentRecord(
                pageId, DocumentRecord.Kind.NOTEBOOK_PAGE, "", 0L, true, itemId, null, List.of(), null
            ));
        }
        NotebookState state = new NotebookState(itemId, pages);
        this.notebooks.put(itemId, state);
        return state;
    }

    public NotebookState notebook(UUID itemId) {
        NotebookState state = this.notebooks.get(itemId);
        if (state == null) {
            throw new IllegalArgumentException("Unknown notebook");
        }
        return state;
    }

    public boolean hasNotebook(UUID itemId) {
        return this.notebooks.containsKey(itemId);
    }

    public DocumentRecord require(UUID documentId) {
        DocumentRecord document = this.documents.get(documentId);
        if (document == null) {
            throw new IllegalArgumentException("Unknown document");
        }
        return document;
    }

    /**
     * Returns the page at a notebook position.
     *
     * @param itemId owning notebook item
     * @param index  page index
     *
     * @return document, or {@code null} when the page was torn out
     */
    public DocumentRecord notebookPage(UUID itemId, int index) {
        // Only positions 0 to 19 exist; an unknown notebook then throws from notebook(), and a
        // torn position yields null rather than throwing.
        if (index < 0 || index >= 20) {
            throw new IllegalArgumentException("Invalid notebook page");
        }
        UUID pageId = this.notebook(itemId).pageIds().get(index);
        return pageId == null ? null : this.require(pageId);
    }

    public DocumentRecord edit(UUID documentId, long revision, String text) {
        DocumentRecord document = this.require(documentId);
        // Optimistic check: a client that read revision 2 and saves after another edit changed the
        // stored revision is rejected with StaleDocumentRevisionException instead of overwriting
        // that edit.
        if (document.revision() != revision) {
            throw new StaleDocumentRevisionException();
        }
        DocumentRecord edited = document.edit(text);
        this.documents.put(documentId, edited);
        return edited;
    }

    public DocumentRecord detach(UUID documentId, UUID author) {
        DocumentRecord detached = this.require(documentId).detach(author);
        this.documents.put(documentId, detached);
        return detached;
    }

    public void replaceNotebook(NotebookState state) {
        // Only replaces an existing layout, so notebooks are still created solely through
        // createNotebook together with their page records.
        if (!this.notebooks.containsKey(state.itemId())) {
            throw new IllegalArgumentException("Unknown notebook");
        }
        this.notebooks.put(state.itemId(), state);
    }

    /**
     * Prepares a tear-out that is applied together with the creation of the torn page item.
     *
     * @param nextNotebook         next notebook
     * @param detachedPage         detached page
     * @param itemId               owning item
     * @param expectedPageRevision expected page revision
     *
     * @return prepared item companion
     */
    public PreparedItemCompanion prepareNotebookTearOut(
        NotebookState nextNotebook, DocumentRecord detachedPage, UUID itemId, long expectedPageRevision
    ) {
        NotebookState current = this.notebooks.get(nextNotebook.itemId());
        DocumentRecord currentPage = this.documents.get(detachedPage.id());
        // Rejects the tear-out if the notebook or page is unknown, the new item already carries a
        // document, the page is no longer attached, or the proposed page is not a read-only
        // TORN_PAGE exactly one revision past the expected one; a page read at revision 3 passes
        // only if its stored revision is still 3 and the detached record is at 4.
        if (
            current == null || currentPage == null || this.physicalDocuments.containsKey(itemId)
                || !current.pageIds().contains(detachedPage.id())
                || detachedPage.editable()
                || detachedPage.kind() != DocumentRecord.Kind.TORN_PAGE
                || currentPage.revision() != expectedPageRevision
                || detachedPage.revision() != expectedPageRevision + 1
        ) {
            throw new IllegalStateException("Notebook page changed before tear-out");
        }
        return new PreparedItemCompanion() {
            @Override
            public void validateCurrent() {
                // Compares with != against the records captured at prepare time, so any
                // replacement, even one with equal contents, counts as a change.
                if (
                    DocumentStore.this.notebooks.get(nextNotebook.itemId()) != current
                        || DocumentStore.this.documents.get(detachedPage.id()) != currentPage
                        || DocumentStore.this.physicalDocuments.containsKey(itemId)
                ) {
                    throw new IllegalStateException("Notebook page changed before tear-out");
                }
            }

            @Override
            public void applyPrepared() {
                // Writes the layout with the hole, the detached page and the item link together;
                // the link is what documentForItem later resolves for the torn page item.
                DocumentStore.this.notebooks.put(nextNotebook.itemId(), nextNotebook);
                DocumentStore.this.documents.put(detachedPage.id(), detachedPage);
                DocumentStore.this.physicalDocuments.put(itemId, detachedPage.id());
            }
        };
    }

    public void attachPhysicalItem(UUID itemId, UUID documentId) {
        // The document must exist before linking, and putIfAbsent makes the duplicate check and
        // the insert a single step.
        this.require(documentId);
        if (this.physicalDocuments.putIfAbsent(itemId, documentId) != null) {
            throw new IllegalStateException("Physical document already linked");
        }
    }

    public UUID documentForItem(UUID itemId) {
        UUID documentId = this.physicalDocuments.get(itemId);
        if (documentId == null) {
            throw new IllegalArgumentException("Item is not a document");
        }
        return documentId;
    }

    /**
     * Unlike prepareTransform, this writes immediately with no revision check.
     */
    public DocumentRecord transform(UUID documentId, DocumentRecord.Kind kind, UUID author, UUID recipient) {
        DocumentRecord transformed = this.require(documentId).transform(kind, author, recipient);
        this.documents.put(documentId, transformed);
        return transformed;
    }

    /**
     * Checks the caller's expected revision and captures the current record; applyPrepared stores
     * the proposed record, while validateCurrent rejects the change if that captured instance has
     * been replaced.
     */
    public PreparedItemCompanion prepareTransform(long expectedRevision, DocumentRecord proposed) {
        DocumentRecord current = this.require(proposed.id());
        if (current.revision() != expectedRevision) {
            throw new StaleDocumentRevisionException();
        }
        return new PreparedItemCompanion() {
            @Override
            public void validateCurrent() {
                if (DocumentStore.this.documents.get(proposed.id()) != current) {
                    throw new StaleDocumentRevisionException();
                }
            }

            @Override
            public void applyPrepared() {
                DocumentStore.this.documents.put(proposed.id(), proposed);
            }
        };
    }

    /**
     * Writes the signed record immediately; the revision-checked path is
     * prepareSignatureAndAttach.
     */
    public DocumentRecord sign(UUID documentId, UUID signer) {
        DocumentRecord signed = this.require(documentId).sign(signer);
        this.documents.put(documentId, signed);
        return signed;
    }

    public PreparedItemCompanion prepareSignatureAndAttach(
        long expectedRevision, DocumentRecord proposed, UUID physicalItemId, UUID documentId
    ) {
        DocumentRecord current = this.require(documentId);
        // The proposed record must belong to the named document and the stored revision must
        // match; both failures report a stale revision.
        if (!documentId.equals(proposed.id()) || current.revision() != expectedRevision) {
            throw new StaleDocumentRevisionException();
        }
        if (this.physicalDocuments.containsKey(physicalItemId)) {
            throw new IllegalStateException("Physical document already linked");
        }
        return new PreparedItemCompanion() {
            @Override
            public void validateCurrent() {
                if (DocumentStore.this.documents.get(documentId) != current) {
                    throw new StaleDocumentRevisionException();
                }
                if (DocumentStore.this.physicalDocuments.containsKey(physicalItemId)) {
                    throw new IllegalStateException("Physical document already linked");
                }
            }

            @Override
            public void applyPrepared() {
                // Stores the signed record and links the physical item in one apply, so
                // documentForItem on that item resolves to the signed document.
                DocumentStore.this.documents.put(documentId, proposed);
                DocumentStore.this.physicalDocuments.put(physicalItemId, documentId);
            }
        };
    }
}
