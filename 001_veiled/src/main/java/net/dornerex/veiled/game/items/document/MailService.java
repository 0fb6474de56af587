/*
 * Schedules mail between players: letters and wills are moved into a mail location and queued per
 * item as deliveries for a day, and deliverMorning later moves due items to the recipient's
 * delivery location. A will is queued not at registration but when onCommittedDeath reports its
 * author's death, at most once per death id and once per will item. Settled results are kept per
 * day, so repeated morning calls return the same items plus any newly due ones. clear resets all
 * of this state.
 */
package net.dornerex.veiled.game.items.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.mechanics.death.model.DeathEventId;

/**
 * Mail queues and day-bound will preparation.
 */
public final class MailService {
    /**
     * Moves a mailed item to its delivery location.
     */
    @FunctionalInterface
    public interface DeliveryTransfer {
        /**
         * Returns the item after the move; deliverMorning reads the location from this returned
         * value to decide whether delivery happened.
         */
        MatchItem deliver(UUID itemId, ItemLocation destination, long currentTick);
    }

    private final DocumentStore documents;
    private final ItemService items;
    private final DeliveryTransfer deliveryTransfer;

    /**
     * originId is the letter's sender or the will's author; day is the delivery day, replaced by
     * -1 once delivered.
     */
    private record Delivery(UUID itemId, UUID recipientId, UUID originId, int day) {
    }

    /**
     * Keyed by item id, with a list so the same item can carry more than one queued delivery.
     */
    private final Map<UUID, List<Delivery>> queue = new HashMap<>();
    /**
     * Will item id to the recipient given at registration, which registerWill has checked against
     * the document's recipient.
     */
    private final Map<UUID, UUID> registeredWills = new HashMap<>();
    /**
     * Death ids already handled, so a repeated report of the same death queues nothing.
     */
    private final Set<DeathEventId> processedDeaths = new HashSet<>();
    /**
     * Wills already queued, so a later death event for the same author does not queue them again.
     */
    private final Set<UUID> triggeredWillItems = new HashSet<>();
    /**
     * Day to the items delivered that day, used as the starting list of the next deliverMorning
     * call for that day.
     */
    private final Map<Integer, List<MatchItem>> settledMorning = new HashMap<>();

    public MailService(DocumentStore documents, ItemService items) {
        // Defaults the transfer to the item service's system move.
        this(documents, items, items::moveFromSystem);
    }

    public MailService(DocumentStore documents, ItemService items, DeliveryTransfer deliveryTransfer) {
        this.documents = documents;
        this.items = items;
        this.deliveryTransfer = deliveryTransfer;
    }

    public void sendLetter(UUID sender, UUID itemId, UUID recipient, int deliveryDay, long currentTick) {
        // Only a LETTER held and controlled by the sender can be sent; the item moves to the
        // recipient's mail location before it is queued.
        this.requireHeld(sender, itemId, ItemKind.LETTER);
        this.items.transfer(sender, itemId, new ItemLocation.Mail(recipient), currentTick);
        this.queue.computeIfAbsent(itemId, ignored -> new ArrayList<>())
            .add(new Delivery(itemId, recipient, sender, deliveryDay));
    }

    public UUID willRecipient(UUID itemId) {
        UUID recipient = this.documents.require(this.documents.documentForItem(itemId)).recipient();
        if (recipient == null) {
            throw new IllegalArgumentException("Will has no recipient");
        }
        return recipient;
    }

    public void registerWill(UUID author, UUID itemId, UUID recipient, long currentTick) {
        this.requireHeld(author, itemId, ItemKind.LAST_WILL);
        UUID documentId = this.documents.documentForItem(itemId);
        DocumentRecord document = this.documents.require(documentId);
        // Author and recipient must both match the document, so a will cannot be redirected at
        // registration.
        if (!author.equals(document.author()) || !recipient.equals(document.recipient())) {
            throw new IllegalArgumentException("Will author or recipient does not match its document");
        }
        if (this.registeredWills.containsKey(itemId)) {
            throw new IllegalStateException("Will is already registered");
        }
        // The move comes only after all checks pass, so a rejected will stays in the author's
        // hand.
        this.items.transfer(author, itemId, new ItemLocation.Mail(recipient), currentTick);
        this.registeredWills.put(itemId, recipient);
    }

    /**
     * Queues every registered, not yet triggered will of the dead author; each death is handled once.
     *
     * @param deathId      death identity
     * @param author       author
     * @param deliveryDay  delivery day
     */
    public void onCommittedDeath(DeathEventId deathId, UUID author, int deliveryDay) {
        // A null id is ignored; Set.add returning false marks a death already seen.
        if (deathId == null || !this.processedDeaths.add(deathId)) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : this.registeredWills.entrySet()) {
            if (this.triggeredWillItems.contains(entry.getKey())) {
                continue;
            }
            UUID documentId = this.documents.documentForItem(entry.getKey());
            // Matching reads the author from the document, so only wills whose document names this
            // author are queued.
            if (author.equals(this.documents.require(documentId).author())) {
                this.queue.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>())
                    .add(new Delivery(entry.getKey(), entry.getValue(), author, deliveryDay));
                this.triggeredWillItems.add(entry.getKey());
            }
        }
    }

    public void clear() {
        this.queue.clear();
        this.registeredWills.clear();
        this.triggeredWillItems.clear();
        this.processedDeaths.clear();
        // Clearing processedDeaths means a death id seen before the clear is handled again
        // afterwards.
        this.settledMorning.clear();
    }

    /**
     * Delivers the mail due on the given day; repeated calls return the items already settled for that day.
     *
     * @param day         day
     * @param currentTick current tick
     *
     * @return list of items
     */
    public List<MatchItem> deliverMorning(int day, long currentTick) {
        // Starts from what was already settled for this day, so a second call on day 2 that finds
        // a new letter B returns the earlier item A plus B.
        List<MatchItem> result = new ArrayList<>(this.settledMorning.getOrDefault(day, List.of()));
        for (Map.Entry<UUID, List<Delivery>> entry : this.queue.entrySet()) {
            List<Delivery> deliveries = entry.getValue();
            for (int i = 0; i < deliveries.size(); i++) {
                Delivery delivery = deliveries.get(i);
                if (delivery.day() != day) {
                    continue;
                }
                UUID deliveryItemId = delivery.itemId();
                MatchItem item = this.items.require(deliveryItemId);
                // An item still in mail is moved now; one already at a delivery location counts as
                // delivered without another move.
                if (item.location() instanceof ItemLocation.Mail) {
                    item = this.deliveryTransfer.deliver(
                        item.id(), new ItemLocation.Delivery(delivery.recipientId()), currentTick);
                }
                // Any other location leaves the entry unmarked, so it is tried again on the next
                // call for this day.
                if (!(item.location() instanceof ItemLocation.Delivery)) {
                    continue;
                }
                // Deduplicates by item id, since an item can already be in the settled list or
                // have several deliveries due the same day.
                if (result.stream().noneMatch(existing -> existing.id().equals(deliveryItemId))) {
                    result.add(item);
                }
                // day -1 marks the delivery as done
                deliveries.set(i, new Delivery(delivery.itemId(), delivery.recipientId(), delivery.originId(), -1));
                // Saved after each delivery so that items already moved stay recorded if a later
                // require or transfer throws.
                this.settledMorning.put(day, List.copyOf(result));
            }
        }
        List<MatchItem> settled = List.copyOf(result);
        this.settledMorning.put(day, settled);
        return settled;
    }

    private MatchItem requireHeld(UUID player, UUID itemId, ItemKind kind) {
        MatchItem item = this.items.require(itemId);
        // The item must be of the expected kind, controlled by the player, and held by that same
        // player.
        if (item.kind() != kind || !this.items.controls(player, itemId)
            || !(item.location() instanceof ItemLocation.Held held) || !held.playerId().equals(player)) {
            throw new IllegalArgumentException("Required document is not controlled");
        }
        return item;
    }
}
