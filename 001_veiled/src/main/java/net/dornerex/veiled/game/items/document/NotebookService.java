/*
 * Runs player notebook actions on top of the document store. Each action first checks that the
 * player holds the notebook item, then resolves a page position to its page id before editing or
 * tearing it out. A tear-out builds the next notebook layout and the detached page without storing
 * them. It passes them as a prepared companion to the item service's applyAndCreate, together with
 * the creation of a TORN_PAGE item held in the player's slot.
 */
package net.dornerex.veiled.game.items.document;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemCreation;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;

/**
 * Player notebook workflows.
 */
public final class NotebookService {
    private final DocumentStore documents;
    private final ItemService items;

    public NotebookService(DocumentStore documents, ItemService items) {
        this.documents = documents;
        this.items = items;
    }

    public NotebookState initialize(UUID notebookItemId, UUID owner) {
        this.requireHolder(notebookItemId, owner);
        // createNotebook throws if this item already has a notebook, so initialization succeeds
        // once per item.
        return this.documents.createNotebook(notebookItemId);
    }

    public DocumentRecord edit(UUID player, UUID notebookItemId, int page, long expectedRevision, String text) {
        this.requireHolder(notebookItemId, player);
        // The limit counts Java chars, so 4096 UTF-16 units, and it is checked before the page is
        // resolved.
        if (text.length() > 4096) {
            throw new IllegalArgumentException("Page text is too long");
        }
        return this.documents.edit(this.pageId(notebookItemId, page), expectedRevision, text);
    }

    /**
     * Tears a page out without checking its revision.
     */
    public NotebookOperationOutcome.TornOut tearOut(
        UUID player, UUID notebookItemId, int page, int slot, long currentTick
    ) {
        // -1 disables the revision check in the overload below.
        return this.tearOut(player, notebookItemId, page, slot, -1L, currentTick);
    }

    /**
     * Tears a page out only if the visible expectation still matches the document revision.
     *
     * @param player           player
     * @param notebookItemId   notebook item identifier
     * @param page             page
     * @param slot             destination slot
     * @param expectedRevision visible page revision, or a negative value to skip the check
     * @param currentTick      current tick
     *
     * @return torn out
     */
    public NotebookOperationOutcome.TornOut tearOut(
        UUID player, UUID notebookItemId, int page, int slot, long expectedRevision, long currentTick
    ) {
        this.requireHolder(notebookItemId, player);
        NotebookState state = this.documents.notebook(notebookItemId);
        UUID pageId = this.pageId(notebookItemId, page);
        DocumentRecord originalPage = this.documents.require(pageId);
        // A negative expectation skips this check, but the store still requires the page to be at
        // the revision read here when preparing.
        if (expectedRevision >= 0 && originalPage.revision() != expectedRevision) {
            throw new StaleDocumentRevisionException();
        }
        // Neither value is stored yet; NotebookState.tearOut throws if the page is already gone.
        NotebookState detachedNotebook = state.tearOut(page);
        DocumentRecord detachedPage = originalPage.detach(player);
        // Fresh id for the new torn-page item, which the store links to the page when the
        // companion is applied.
        UUID itemId = UUID.randomUUID();
        this.items.applyAndCreate(
            List.of(),
            List.of(new ItemCreation(itemId, ItemKind.TORN_PAGE, new ItemLocation.Held(player, slot), 0)),
            currentTick,
            this.documents.prepareNotebookTearOut(detachedNotebook, detachedPage, itemId, originalPage.revision())
        );
        return new NotebookOperationOutcome.TornOut(pageId, itemId);
    }

    private UUID pageId(UUID notebookId, int page) {
        // Positions outside 0 to 19 and torn-out holes are both rejected, so callers always
        // receive an attached page id.
        if (page < 0 || page >= 20) {
            throw new IllegalArgumentException("Invalid notebook page");
        }
        UUID pageId = this.documents.notebook(notebookId).pageIds().get(page);
        if (pageId == null) {
            throw new IllegalArgumentException("Page is no longer attached");
        }
        return pageId;
    }

    private void requireHolder(UUID itemId, UUID player) {
        MatchItem item = this.items.require(itemId);
        if (!(item.location() instanceof ItemLocation.Held held)
            || !held.playerId().equals(player) || item.kind() != ItemKind.NOTEBOOK) {
            throw new IllegalArgumentException("Player does not hold this notebook");
        }
    }
}
