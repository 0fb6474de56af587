package net.dornerex.veiled.game.items.document;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemOperationResult;

/**
 * Result of a notebook mutation.
 */
public sealed interface NotebookOperationOutcome permits
    NotebookOperationOutcome.Saved,
    NotebookOperationOutcome.TornOut,
    NotebookOperationOutcome.Rejected {
    /**
     * Page text as saved, with the revision to send with the next edit.
     */
    record Saved(UUID pageId, long revision, String text) implements NotebookOperationOutcome {
    }

    /**
     * A page torn out of a notebook into a new item.
     *
     * @param pageId page identifier
     * @param itemId item created for the torn page
     */
    record TornOut(UUID pageId, UUID itemId) implements NotebookOperationOutcome {
    }

    /**
     * Carries the item error explaining why the change was refused.
     */
    record Rejected(ItemOperationResult.ItemError error) implements NotebookOperationOutcome {
    }
}
