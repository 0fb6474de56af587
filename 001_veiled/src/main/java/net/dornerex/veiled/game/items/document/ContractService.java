/*
 * Finalizes a contract for its recipient within one item transaction. It first checks that the
 * signer holds both the contract item and a seal, and that the contract is addressed to the
 * signer. It then consumes the seal, creates a copy item set for delivery to the author's house,
 * and commits the transaction together with a document change. The store prepares that change from
 * the contract's revision, the signed record, the copy id and the document id.
 */
package net.dornerex.veiled.game.items.document;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.DeliveryTarget;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.ItemTransaction;

/**
 * Finalizes a contract: the recipient consumes a held seal, signs the contract, and a copy is
 * delivered to the author's house.
 */
public final class ContractService {
    private final DocumentStore documents;
    private final ItemService items;

    public ContractService(DocumentStore documents, ItemService items) {
        this.documents = documents;
        this.items = items;
    }

    public ContractResult finalizeContract(
            UUID signer,
            UUID contractItemId,
            UUID sealItemId,
            long tick) {
        requireHeld(signer, contractItemId, ItemKind.CONTRACT);
        requireHeld(signer, sealItemId, ItemKind.SEAL);
        UUID documentId = documents.documentForItem(contractItemId);
        DocumentRecord contract = documents.require(documentId);
        // Only a contract whose recipient is the signer passes; a null recipient is rejected
        // before equals is called.
        if (contract.kind() != DocumentRecord.Kind.CONTRACT || contract.recipient() == null
                || !contract.recipient().equals(signer)) {
            throw new IllegalArgumentException("Contract is not addressed to this signer");
        }

        // sign also refuses the author or a repeat signer by throwing IllegalStateException, and
        // it runs before any item transaction is opened.
        DocumentRecord signed = contract.sign(signer);
        // The copy gets a fresh random id, which is used both for the new item and for the
        // document attachment.
        UUID copyId = UUID.randomUUID();
        ItemTransaction transaction = items.beginTransaction();
        // The seal is moved to the consumed location, and its current revision is passed with the
        // move.
        transaction.apply(new ItemMutation.Move(
                sealItemId,
                new ItemLocation.Consumed(),
                items.require(sealItemId).revision()));
        // The copy is delivered to the author's house.
        transaction.create(new MatchItem(
                copyId,
                ItemKind.CONTRACT,
                items.require(contractItemId).matchId(),
                new ItemLocation.Delivery(
                        contract.author(),
                        new DeliveryTarget.AtHouse(contract.author())),
                0L,
                0));
        // The item changes and the prepared document change are handed to commit together, along
        // with the caller's tick.
        items.commit(transaction, tick, documents.prepareSignatureAndAttach(
                contract.revision(),
                signed,
                copyId,
                documentId));
        return new ContractResult(contractItemId, copyId, documentId);
    }

    /**
     * The item must be of the expected kind, controlled by the actor according to ItemService, and
     * located in the actor's own hands; any miss throws IllegalArgumentException.
     */
    private void requireHeld(UUID actor, UUID itemId, ItemKind kind) {
        MatchItem item = items.require(itemId);
        if (item.kind() != kind || !items.controls(actor, itemId)
                || !(item.location() instanceof ItemLocation.Held held)
                || !held.playerId().equals(actor)) {
            throw new IllegalArgumentException("Required item is not controlled");
        }
    }

    public record ContractResult(UUID originalItemId, UUID copyItemId, UUID documentId) {}
}
