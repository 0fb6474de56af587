/*
 * Turns a held torn page into a sealed letter, contract or last will by consuming a held seal. The
 * new document record is computed first but is written only through the prepared transform
 * companion. That companion is committed with the item transaction that changes the paper's item
 * kind and consumes the seal, and its check fails if the document record read here has since been
 * replaced.
 */
package net.dornerex.veiled.game.items.document;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.ItemTransaction;

/**
 * Seal-stamp consumption.
 */
public final class SealService {
    private final DocumentStore documents;
    private final ItemService items;

    public SealService(DocumentStore documents, ItemService items) {
        this.documents = documents;
        this.items = items;
    }

    /**
     * Turns a held torn page into a sealed document, consuming the seal.
     *
     * @param player      player
     * @param paperItem   paper item
     * @param sealItem    seal item
     * @param kind        kind
     * @param recipient   recipient
     * @param currentTick current tick
     *
     * @return the paper item, now holding the sealed document
     */
    public UUID seal(
        UUID player, UUID paperItem, UUID sealItem, DocumentRecord.Kind kind, UUID recipient, long currentTick
    ) {
        this.requireHeld(player, paperItem, ItemKind.TORN_PAGE);
        this.requireHeld(player, sealItem, ItemKind.SEAL);
        // Only these three kinds are accepted, the same ones toItemKind maps.
        if (kind != DocumentRecord.Kind.LETTER && kind != DocumentRecord.Kind.CONTRACT
            && kind != DocumentRecord.Kind.LAST_WILL) {
            throw new IllegalArgumentException("Unsupported sealed document type");
        }
        UUID documentId = this.documents.documentForItem(paperItem);
        DocumentRecord original = this.documents.require(documentId);
        // The proposed record is not stored here; prepareTransform stores it only while the
        // original record is still current.
        DocumentRecord proposed = original.transform(kind, player, recipient);
        ItemTransaction transaction = this.items.beginTransaction();
        transaction.changeKind(paperItem, toItemKind(kind));
        transaction.move(sealItem, new ItemLocation.Consumed());
        this.items.commit(transaction, currentTick, this.documents.prepareTransform(original.revision(), proposed));
        return paperItem;
    }

    private void requireHeld(UUID player, UUID itemId, ItemKind kind) {
        MatchItem item = this.items.require(itemId);
        // Both the paper and the seal must be of the expected kind, controlled by the player and
        // held by that player.
        if (item.kind() != kind || !this.items.controls(player, itemId)
            || !(item.location() instanceof ItemLocation.Held held) || !held.playerId().equals(player)) {
            throw new IllegalArgumentException("Required item is not controlled");
        }
    }

    private static ItemKind toItemKind(DocumentRecord.Kind kind) {
        return switch (kind) {
            case LETTER -> ItemKind.LETTER;
            case CONTRACT -> ItemKind.CONTRACT;
            case LAST_WILL -> ItemKind.LAST_WILL;
            // Not reached from seal, which rejects every other kind first.
            default -> throw new IllegalArgumentException("Unsupported sealed document type");
        };
    }
}
