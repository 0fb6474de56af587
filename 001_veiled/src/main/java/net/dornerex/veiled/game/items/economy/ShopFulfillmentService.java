/*
 * Turns a shop order into real match items delivered to the buyer, and tracks each order's
 * fulfillment. prepare is repeatable. It allocates item ids once per order, creates the items only
 * if the primary item does not exist yet, and sets up product-specific state through DocumentStore
 * or PhotographyService. A camera becomes two items, the body plus a standard lens in slot 0. The
 * primary item id maps back to its order, so a later materialization of that item can flip the
 * record from PREPARED to MATERIALIZED.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.items.document.DocumentStore;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemCreation;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.photography.CameraState;
import net.dornerex.veiled.game.items.photography.FilmState;
import net.dornerex.veiled.game.items.photography.LensState;
import net.dornerex.veiled.game.items.photography.PhotographyService;

public final class ShopFulfillmentService {
    /**
     * PREPARED is set when ids are allocated. MATERIALIZED is set only through the mark methods.
     */
    public enum FulfillmentStatus {
        PREPARED,
        MATERIALIZED
    }

    public record FulfillmentRecord(
            UUID orderId,
            UUID buyer,
            List<UUID> createdItems,
            FulfillmentStatus status) {
        public FulfillmentRecord {
            createdItems = List.copyOf(createdItems);
        }
    }

    private final ItemService items;
    private final DocumentStore documents;
    private final PhotographyService photography;
    private final ItemDefinitionRegistry definitions;
    /**
     * Fulfillment per order id. Records are replaced, not changed in place.
     */
    private final Map<UUID, FulfillmentRecord> byOrderId = new HashMap<>();
    /**
     * Only the first created item is indexed, so a camera's lens does not map back to its order.
     */
    private final Map<UUID, UUID> orderByPrimaryItem = new HashMap<>();

    public ShopFulfillmentService(
            ItemService items,
            DocumentStore documents,
            PhotographyService photography,
            ItemDefinitionRegistry definitions) {
        this.items = items;
        this.documents = documents;
        this.photography = photography;
        this.definitions = definitions;
    }

    /**
     * Ids are stored before any item is created. If creation throws, a retry reuses the same ids
     * instead of making duplicates.
     */
    public MatchItem prepare(ShopOrder order, long tick) {
        var record = byOrderId.get(order.id());
        if (record == null) {
            var ids =
                    order.item() == ItemKind.CAMERA
                            ? List.of(UUID.randomUUID(), UUID.randomUUID())
                            : List.of(UUID.randomUUID());
            record = new FulfillmentRecord(order.id(), order.buyer(), ids, FulfillmentStatus.PREPARED);
            byOrderId.put(order.id(), record);
            orderByPrimaryItem.put(ids.getFirst(), order.id());
        } else if (!record.buyer().equals(order.buyer())) {
            throw new IllegalStateException("Order fulfillment buyer changed");
        }
        var primaryId = record.createdItems().getFirst();
        // Items are created only when the primary is absent from the snapshot, which makes
        // repeated prepare calls idempotent for creation.
        if (items.snapshot().get(primaryId) == null) {
            var definition = definitions.require(order.definitionId());
            var kind = definition.kind();
            var uses = definition.initialUses();
            var location = new ItemLocation.Delivery(order.buyer());
            if (kind == ItemKind.CAMERA) {
                // Body and lens are created in one batch. The lens is placed inside the body at
                // slot 0 with 0 uses.
                items.createBatch(
                        List.of(
                                new ItemCreation(
                                        primaryId, definition.id(), kind, location, uses),
                                new ItemCreation(
                                        record.createdItems().get(1),
                                        "veiled:lens_standard",
                                        ItemKind.LENS,
                                        new ItemLocation.Contained(primaryId, 0),
                                        0)),
                        tick);
            } else {
                items.create(primaryId, definition.id(), location, uses, tick);
            }
        }
        // Runs on every call, including repeats. Notebook, camera and film setup go through has or
        // ensure calls.
        initializeProduct(order.item(), order.definitionId(), record.createdItems());
        return items.require(primaryId);
    }

    /**
     * Marks an order MATERIALIZED whatever its current status. Unknown ids throw.
     */
    public void markMaterialized(UUID orderId) {
        var record = byOrderId.get(orderId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown fulfillment");
        }
        byOrderId.put(
                orderId,
                new FulfillmentRecord(
                        record.orderId(),
                        record.buyer(),
                        record.createdItems(),
                        FulfillmentStatus.MATERIALIZED));
    }

    /**
     * Ids that are not a primary item, such as a camera lens, are ignored without error.
     */
    public void markItemMaterialized(UUID itemId) {
        var orderId = orderByPrimaryItem.get(itemId);
        if (orderId != null) {
            markMaterialized(orderId);
        }
    }

    /**
     * Returns null when the item came from no order.
     */
    public UUID orderIdForPrimaryItem(UUID itemId) {
        return orderByPrimaryItem.get(itemId);
    }

    /**
     * Returns null for an unknown order id.
     */
    public FulfillmentRecord fulfillment(UUID orderId) {
        return byOrderId.get(orderId);
    }

    /**
     * Chooses setup by the order's kind, and only the primary item id is used for every kind
     * except CAMERA. Kinds not listed need no extra state.
     */
    private void initializeProduct(ItemKind kind, String definitionId, List<UUID> itemIds) {
        var itemId = itemIds.getFirst();
        switch (kind) {
            case NOTEBOOK -> {
                if (!documents.hasNotebook(itemId)) {
                    documents.createNotebook(itemId);
                }
            }
            case CAMERA -> {
                // The camera state is given a fixed 28.0 value, then the standard lens from the
                // registry is registered and installed with its focal range.
                photography.ensureCamera(new CameraState(itemId, 28.0));
                var lensId = itemIds.get(1);
                var lens = definitions.require("veiled:lens_standard");
                photography.registerLens(
                        lensId, lens.minimumFocalLengthMm(), lens.maximumFocalLengthMm());
                photography.installLens(
                        itemId,
                        lensId,
                        new LensState(lens.minimumFocalLengthMm(), lens.maximumFocalLengthMm()));
            }
            case LENS -> {
                // A purchased lens uses the focal range of its own definition, not the standard
                // lens.
                var lens = definitions.require(definitionId);
                photography.registerLens(itemId, lens.minimumFocalLengthMm(), lens.maximumFocalLengthMm());
            }
            case FILM_BW -> photography.ensureFilm(itemId, FilmState.Type.BLACK_AND_WHITE);
            case FILM_COLOR -> photography.ensureFilm(itemId, FilmState.Type.COLOR);
            default -> {}
        }
    }
}
