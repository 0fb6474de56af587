/*
 * Validates a batch of staged item writes and works out the index and custody changes the batch
 * would cause. prepare compares each written item as it was at the base epoch with its projected
 * state. It checks match ownership, reference rules, exclusive-location claims and container
 * acceptance, and it collects occupancy, container-bucket and holder-bucket replacements plus
 * changes to the delivery set. It then resolves effective holders by walking containment parents,
 * both before and after the writes. This covers every written item and everything transitively
 * contained in one. The result bundles the changes, an ItemIndexDelta, a prepared custody transfer
 * and the companion into a PreparedItemCommit. An optional counter receives one Work value per
 * record read, ancestry step and bucket copy.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;

final class ItemCommitPlanner {

    /**
     * Units reported to the counter: each lookup call, each parent step during holder resolution,
     * and each index bucket the first time it is copied into a replacement.
     */
    enum Work {
        RECORD_READ,
        ANCESTRY_EDGE,
        INDEX_BUCKET;
    }

    /**
     * Default counter, which discards every report.
     */
    private static final Consumer<Work> UNCOUNTED = ignored -> {};

    private final ItemService store;
    private final Consumer<Work> count;

    ItemCommitPlanner(ItemService store) {
        this(store, UNCOUNTED);
    }

    /**
     * Every lookup, ancestry step and bucket copy made while preparing is reported to count.
     */
    ItemCommitPlanner(ItemService store, Consumer<Work> count) {
        this.store = store;
        this.count = count;
    }

    /**
     * Throws IllegalArgumentException or IllegalStateException when any rule fails, so one bad
     * write aborts the whole batch and no partial commit is built.
     */
    PreparedItemCommit prepare(ItemChanges changes,
                               long tick,
                               PreparedItemCompanion companion,
                               UUID matchId,
                               ItemCustodyService custody) {
        Map<UUID, MatchItem> writes = changes.writes();
        // Base-epoch state only; staged writes are invisible here.
        ItemLookup before = id -> {
            count.accept(Work.RECORD_READ);
            return changes.owner().findAt(changes.baseEpoch(), id);
        };
        // Projected state: the staged write if there is one, otherwise the base-epoch record.
        ItemLookup after = id -> {
            count.accept(Work.RECORD_READ);
            MatchItem staged = writes.get(id);
            return staged == null
                    ? changes.owner().findAt(changes.baseEpoch(), id)
                    : staged;
        };
        // Vacated locations are removed from occupancy before claims are written. An item can
        // therefore move into a spot that another written item leaves in the same batch.
        Set<ItemLocation> vacated = new HashSet<>();
        Map<ItemLocation, UUID> claims = new HashMap<>();
        Map<UUID, Set<UUID>> containerBuckets = new HashMap<>();
        Set<UUID> removedDeliveries = new HashSet<>();
        Set<UUID> addedDeliveries = new HashSet<>();
        for (MatchItem next : writes.values()) {
            UUID id = next.id();
            // Created items skip the base-epoch read and count as having no previous state, which
            // the reference policy treats as issuance.
            MatchItem previous = changes.created().contains(id) ? null : before.find(id);
            if (!next.matchId().equals(matchId)) {
                throw new IllegalArgumentException("Item belongs to another match");
            }
            ItemReferenceTransitionPolicy.validate(
                    ItemDefinitionRegistry.standard(), previous, next);
            ItemLocation oldLocation = previous == null ? null : previous.location();
            ItemLocation location = next.location();
            // Consumed, mail and delivery locations are not occupancy-tracked, so any number of
            // items may share one.
            if (oldLocation != null && exclusive(oldLocation)) {
                vacated.add(oldLocation);
            }
            if (exclusive(location)) {
                claim(id, location, writes, claims);
            }
            UUID oldParent = parentOf(oldLocation);
            UUID parent = parentOf(location);
            // Removes the item from its old parent's bucket and adds it to its new parent's
            // bucket. Both buckets start as copies of the store's current sets.
            changeMembership(containerBuckets, store::containerBucket, id, oldParent, parent);
            // Only crossing into or out of a Delivery location changes the delivery sets; staying
            // inside or outside changes nothing.
            boolean wasDelivery = oldLocation instanceof ItemLocation.Delivery;
            boolean isDelivery = location instanceof ItemLocation.Delivery;
            if (wasDelivery && !isDelivery) {
                removedDeliveries.add(id);
            }
            if (!wasDelivery && isDelivery) {
                addedDeliveries.add(id);
            }
        }
        // Two resolvers with separate caches: one over base-epoch state and one over projected
        // state.
        EffectiveHolders oldHolders = new EffectiveHolders(before, count);
        EffectiveHolders newHolders = new EffectiveHolders(after, count);
        Map<UUID, Set<UUID>> holderBuckets = new HashMap<>();
        List<HolderChange> holderChanges = new ArrayList<>();
        // A holder change carries over to an item's contents. Every written item is rechecked,
        // along with everything transitively inside one by old or new containment.
        for (UUID id : affectedItems(writes.keySet(), containerBuckets)) {
            UUID nextHolder = newHolders.resolve(id);
            // Runs on every affected item, not just written ones, so a contained item is rechecked
            // against its parent's projected kind.
            validateDestination(after.find(id), after, store.containers());
            // Example: a new item put into container C, which player P holds, resolves to P with
            // no old holder, giving HolderChange(id, null, P).
            UUID oldHolder = changes.created().contains(id) ? null : oldHolders.resolve(id);
            if (!Objects.equals(oldHolder, nextHolder)) {
                holderChanges.add(new HolderChange(id, oldHolder, nextHolder));
                // Holder buckets are keyed by player. The item leaves the old holder's bucket and
                // joins the new one's.
                changeMembership(
                        holderBuckets, store::holderBucket, id, oldHolder, nextHolder);
            }
        }
        ItemIndexDelta indexes = new ItemIndexDelta(
                vacated, claims, containerBuckets, holderBuckets,
                removedDeliveries, addedDeliveries);
        // custody.prepare only computes the transfer; nothing is recorded until its apply runs.
        return new PreparedItemCommit(
                changes, indexes, custody.prepare(holderChanges, tick), companion);
    }

    /**
     * True for every location except Consumed, Mail and Delivery; at most one item may be
     * projected into an exclusive location.
     */
    static boolean exclusive(ItemLocation location) {
        return !(location instanceof ItemLocation.Consumed)
                && !(location instanceof ItemLocation.Mail)
                && !(location instanceof ItemLocation.Delivery);
    }

    /**
     * Two writes projecting the same exclusive location fail immediately. A location that is
     * currently occupied is accepted only if its occupant is also rewritten. If that occupant
     * stays put, its own claim then collides here.
     */
    private void claim(UUID id,
                       ItemLocation location,
                       Map<UUID, MatchItem> writes,
                       Map<ItemLocation, UUID> claims) {
        if (claims.putIfAbsent(location, id) != null) {
            throw new IllegalStateException(
                    "Duplicate projected item location: " + location);
        }
        UUID existing = store.occupant(location);
        if (existing != null && !writes.containsKey(existing)) {
            throw new IllegalStateException(
                    "Destination is occupied by an unchanged item");
        }
    }

    /**
     * Breadth-first closure that follows both the store's current children and the projected
     * children. The affected set doubles as the visited set, so a repeated id is expanded only
     * once.
     */
    private Set<UUID> affectedItems(Set<UUID> writes,
                                    Map<UUID, Set<UUID>> projectedChildren) {
        Set<UUID> affected = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>(writes);
        while (!pending.isEmpty()) {
            UUID id = pending.removeFirst();
            if (!affected.add(id)) {
                continue;
            }
            pending.addAll(store.containerBucket(id));
            pending.addAll(projectedChildren.getOrDefault(id, Set.of()));
        }
        return affected;
    }

    /**
     * Does nothing when the keys are equal, including when both are null; a null key means there
     * is no bucket on that side.
     */
    private void changeMembership(Map<UUID, Set<UUID>> replacements,
                                  Function<UUID, Set<UUID>> current,
                                  UUID itemId,
                                  UUID oldKey,
                                  UUID newKey) {
        if (Objects.equals(oldKey, newKey)) {
            return;
        }
        if (oldKey != null) {
            replacement(replacements, current, oldKey).remove(itemId);
        }
        if (newKey != null) {
            replacement(replacements, current, newKey).add(itemId);
        }
    }

    /**
     * Copies the store's bucket the first time a key is touched, so later edits pile up on one
     * copy and the store's own set is left as it was. Each copy counts as one INDEX_BUCKET.
     */
    private Set<UUID> replacement(Map<UUID, Set<UUID>> replacements,
                                  Function<UUID, Set<UUID>> current,
                                  UUID key) {
        return replacements.computeIfAbsent(key, id -> {
            count.accept(Work.INDEX_BUCKET);
            return new HashSet<>(current.apply(id));
        });
    }

    /**
     * Null for any non-contained location, including a null location.
     */
    static UUID parentOf(ItemLocation location) {
        return location instanceof ItemLocation.Contained contained
                ? contained.parentItemId()
                : null;
    }

    /**
     * Placed locations accept only lanterns. A contained item needs a parent that the lookup can
     * find and a container rule accepting the item's kind in that slot.
     */
    static void validateDestination(MatchItem item,
                                    ItemLookup lookup,
                                    ItemContainerService containers) {
        if (item.location() instanceof ItemLocation.Placed
                && item.kind() != ItemKind.LANTERN) {
            throw new IllegalArgumentException("Only lanterns can be placed in the world");
        }
        if (item.location() instanceof ItemLocation.Contained contained) {
            MatchItem parent = lookup.find(contained.parentItemId());
            if (parent == null) {
                throw new IllegalArgumentException("Missing container item");
            }
            if (!containers.accepts(
                    parent.kind(), contained.slot(), item.kind())) {
                throw new IllegalArgumentException(
                        "Item kind cannot be stored in this container");
            }
        }
    }

    /// Resolves one effective holder without repeatedly materializing the same ancestry.
    static final class EffectiveHolders {

        private final ItemLookup lookup;
        private final Consumer<Work> count;
        /**
         * Memo from item id to effective holder, where the holder may be null; containsKey tells a
         * cached null apart from a miss.
         */
        private final Map<UUID, UUID> resolved = new HashMap<>();

        EffectiveHolders(ItemLookup lookup) {
            this(lookup, UNCOUNTED);
        }

        private EffectiveHolders(ItemLookup lookup, Consumer<Work> count) {
            this.lookup = lookup;
            this.count = count;
        }

        /**
         * Follows parent links until it reaches a cached item or a root. A Held or Cursor root
         * yields that player; any other root yields null. Example: A inside B, B held by P gives
         * path {A, B}, caches B as P and then A as P. Seeing an id twice on the path, or hitting a
         * missing record, throws IllegalArgumentException.
         */
        UUID resolve(UUID id) {
            if (resolved.containsKey(id)) {
                return resolved.get(id);
            }
            Set<UUID> path = new HashSet<>();
            UUID current = id;
            // Stops early at an ancestor cached by an earlier call and reuses its answer.
            while (!resolved.containsKey(current)) {
                if (!path.add(current)) {
                    throw new IllegalArgumentException("Containment cycle");
                }
                MatchItem item = lookup.find(current);
                if (item == null) {
                    throw new IllegalArgumentException("Missing container item");
                }
                UUID parent = parentOf(item.location());
                if (parent == null) {
                    resolved.put(current, switch (item.location()) {
                        case ItemLocation.Held held -> held.playerId();
                        case ItemLocation.Cursor cursor -> cursor.playerId();
                        default -> null;
                    });
                    break;
                }
                current = parent;
                count.accept(Work.ANCESTRY_EDGE);
            }
            // current is now either the root just cached or an ancestor cached earlier.
            UUID holder = resolved.get(current);
            for (UUID ancestor : path) {
                resolved.put(ancestor, holder);
            }
            return holder;
        }
    }
}
