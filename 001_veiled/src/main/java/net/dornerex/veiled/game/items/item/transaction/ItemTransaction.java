/*
 * Stages item writes against the store epoch it was opened at and hands them to ItemService.commit
 * as an ItemChanges. Reads look in the staged writes first and fall back to the store. Each
 * operation first confirms that the transaction is unsealed and the store epoch unchanged. A later
 * write to the same id builds on the staged value and replaces it.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.model.StaleItemRevisionException;

public final class ItemTransaction {
    private final ItemService owner;
    private final long baseEpoch;
    /**
     * Pending item versions by id, including items created here.
     */
    private final Map<UUID, MatchItem> writes = new HashMap<>();
    /**
     * Ids created in this transaction, so revision checks read the staged item instead of the
     * store.
     */
    private final Set<UUID> created = new HashSet<>();
    private boolean sealed;

    ItemTransaction(ItemService owner, long baseEpoch) {
        this.owner = Objects.requireNonNull(owner);
        this.baseEpoch = baseEpoch;
    }

    public void apply(ItemMutation mutation) {
        checkOpen();
        switch (mutation) {
            // A negative expected revision skips the check. For an existing item, the compared
            // revision is the stored one, even if this transaction already staged a change to it.
            case ItemMutation.Move move -> {
                MatchItem original = created.contains(move.itemId())
                        ? require(move.itemId()) : owner.requireAt(baseEpoch, move.itemId());
                if (move.expectedRevision() >= 0L
                        && original.revision() != move.expectedRevision()) {
                    throw new StaleItemRevisionException(move.itemId());
                }
                move(move.itemId(), move.destination());
            }
            case ItemMutation.ChangeKind change ->
                    changeKind(change.itemId(), change.kind());
            case ItemMutation.SetUses set ->
                    setUses(set.itemId(), set.remainingUses());
        }
    }

    public MatchItem require(UUID id) {
        checkOpen();
        MatchItem staged = writes.get(id);
        return staged != null ? staged : owner.requireAt(baseEpoch, id);
    }

    public void move(UUID id, ItemLocation location) {
        writes.put(id, require(id).withLocation(location));
    }

    /**
     * Fails if the id is already staged or present in the store, so create never overwrites an
     * item.
     */
    public void create(MatchItem item) {
        checkOpen();
        Objects.requireNonNull(item);
        if (writes.containsKey(item.id())
                || owner.findAt(baseEpoch, item.id()) != null) {
            throw new IllegalStateException(
                    "Item identity already exists: " + item.id());
        }
        writes.put(item.id(), item);
        created.add(item.id());
    }

    public void changeKind(UUID id, ItemKind kind) {
        writes.put(id, require(id).withKind(kind));
    }

    public void setUses(UUID id, int uses) {
        writes.put(id, require(id).withRemainingUses(uses));
    }

    /**
     * Only the store that opened the transaction may freeze it; sealing afterwards makes every
     * later call on it fail.
     */
    ItemChanges freezeFor(ItemService expectedOwner) {
        if (owner != expectedOwner) {
            throw new IllegalArgumentException(
                    "Transaction belongs to another item store");
        }
        checkOpen();
        ItemChanges changes = new ItemChanges(
                owner, baseEpoch, writes, created);
        sealed = true;
        return changes;
    }

    private void checkOpen() {
        if (sealed) {
            throw new IllegalStateException("Transaction is sealed");
        }
        owner.requireEpoch(baseEpoch);
    }
}
