/*
 * Keeps every item of one match by id, along with derived indexes for occupied locations, holders,
 * parent containers and pending deliveries, and changes them only through ItemTransaction objects
 * committed here. A transaction records the epoch it started at. Each commit that writes anything
 * bumps the epoch, so any older open transaction fails its next read. Commit freezes the
 * transaction, has ItemCommitPlanner prepare the writes, index delta and custody transfer, and
 * validates an optional companion before applying all of them. If a failure happens while
 * applying, it is recorded, and from then on the guarded methods throw ItemCommitFailureException
 * instead of reading the partly written state.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ItemCreation;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;

public final class ItemService {
    /**
     * Companion whose validate and apply steps do nothing, used by every overload that is not
     * given a companion.
     */
    private static final PreparedItemCompanion NO_COMPANION = new PreparedItemCompanion() {
        @Override
        public void validateCurrent() {}

        @Override
        public void applyPrepared() {}
    };

    private final UUID matchId;
    /**
     * Item records by instance id; rebuildIndexes derives all four indexes from this map alone.
     */
    private final Map<UUID, MatchItem> items = new HashMap<>();
    /**
     * Location to item id; rebuildIndexes claims only locations that ItemCommitPlanner.exclusive
     * accepts, and requireSlotFree reads it.
     */
    private final Map<ItemLocation, UUID> occupancy = new HashMap<>();
    /**
     * Holder id to the ids of items it holds, as resolved through EffectiveHolders in
     * rebuildIndexes; controls reads it.
     */
    private final Map<UUID, Set<UUID>> byHolder = new HashMap<>();
    /**
     * Parent id, taken from ItemCommitPlanner.parentOf on the location, to the ids of child items.
     */
    private final Map<UUID, Set<UUID>> byContainer = new HashMap<>();
    /**
     * Ids of items whose location is an ItemLocation.Delivery.
     */
    private final Set<UUID> pendingDeliveries = new HashSet<>();
    private final ItemCustodyService custody;
    private final ItemContainerService containers = new ItemContainerService();
    private final ItemDefinitionRegistry definitions = ItemDefinitionRegistry.standard();
    private final ItemCommitPlanner planner = new ItemCommitPlanner(this);
    /**
     * Starts at 0 and grows by one per commit with a non-empty write set, so empty commits do not
     * invalidate other open transactions.
     */
    private long itemEpoch;
    /**
     * True only while commit runs; code called during a commit cannot begin a transaction, commit
     * again or rebuild indexes.
     */
    private boolean committing;
    /**
     * Set by a failed apply step and never cleared, so requireUsable keeps throwing afterwards.
     */
    private Throwable commitFailure;

    public ItemService(UUID matchId, ItemCustodyService custody) {
        this.matchId = matchId;
        this.custody = custody;
    }

    public MatchItem create(ItemKind kind, ItemLocation location, int remainingUses, long tick) {
        return create(UUID.randomUUID(), kind, location, remainingUses, tick);
    }

    /**
     * Goes through createBatch so a single item gets the same duplicate-id and planning checks as
     * a batch.
     */
    public MatchItem create(UUID id, ItemKind kind, ItemLocation location, int remainingUses, long tick) {
        return createBatch(List.of(new ItemCreation(id, kind, location, remainingUses)), tick).getFirst();
    }

    /**
     * Resolves the definition first, which fails for an unknown id, and takes the kind from it
     * rather than from the caller.
     */
    public MatchItem create(UUID id, String definitionId, ItemLocation location, int remainingUses, long tick) {
        ItemDefinitionRegistry.ItemDefinition definition = definitions.require(definitionId);
        return createBatch(List.of(new ItemCreation(id, definition.id(), definition.kind(), location,
                remainingUses)), tick).getFirst();
    }

    public List<MatchItem> createBatch(List<ItemCreation> creations, long tick) {
        return applyAndCreate(List.of(), creations, tick, NO_COMPANION);
    }

    public MatchItem require(UUID itemId) {
        requireUsable();
        return requireItem(itemId);
    }

    /**
     * Lookup without the usable check, for callers that already ran it or an epoch check.
     */
    private MatchItem requireItem(UUID itemId) {
        MatchItem item = items.get(itemId);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item instance");
        }
        return item;
    }

    /**
     * False for null ids or an unknown item; otherwise true only when the holder index lists the
     * item under the actor.
     */
    public boolean controls(UUID actor, UUID itemId) {
        requireUsable();
        if (actor == null || itemId == null || !items.containsKey(itemId)) {
            return false;
        }
        return holderBucket(actor).contains(itemId);
    }

    /**
     * Actor-initiated move: the item must have MATCH_ITEM scope and be controlled by the actor,
     * then it moves like a system move.
     */
    public MatchItem transfer(UUID actor, UUID itemId, ItemLocation destination, long tick) {
        MatchItem item = require(itemId);
        requireActorControls(actor, item);
        return moveFromSystem(itemId, destination, tick);
    }

    /**
     * Moves with no actor check; the returned item is read back from the store after the commit.
     */
    public MatchItem moveFromSystem(UUID itemId, ItemLocation destination, long tick) {
        ItemTransaction transaction = beginTransaction();
        transaction.move(itemId, destination);
        commit(transaction, tick);
        return items.get(itemId);
    }

    public void apply(List<? extends ItemMutation> mutations, long tick) {
        ItemTransaction transaction = beginTransaction();
        mutations.forEach(transaction::apply);
        commit(transaction, tick);
    }

    public List<MatchItem> applyAndCreate(List<? extends ItemMutation> mutations,
                                          List<ItemCreation> creations,
                                          long tick) {
        return applyAndCreate(mutations, creations, tick, NO_COMPANION);
    }

    /**
     * Mutations are staged before creations, so a mutation cannot target an item created in the
     * same call; the store lookup for it fails. The returned list follows creation order and is
     * read from the store after the commit.
     */
    public List<MatchItem> applyAndCreate(List<? extends ItemMutation> mutations,
                                          List<ItemCreation> creations,
                                          long tick,
                                          PreparedItemCompanion companion) {
        ItemTransaction transaction = beginTransaction();
        mutations.forEach(transaction::apply);
        for (ItemCreation creation : creations) {
            transaction.create(new MatchItem(creation.id(), creation.definitionId(), creation.kind(), matchId,
                    creation.location(), 0L, initialUses(creation)));
        }
        commit(transaction, tick, companion);
        return creations.stream().map(creation -> items.get(creation.id())).toList();
    }

    /**
     * A positive requested count wins; otherwise film kinds take the definition's initialUses and
     * all other kinds get 0. Example: FILM_COLOR with 3 gives 3, FILM_COLOR with 0 gives the
     * definition value, and any other kind with 0 gives 0.
     */
    private int initialUses(ItemCreation creation) {
        if (creation.remainingUses() > 0) {
            return creation.remainingUses();
        }
        return switch (creation.kind()) {
            case FILM_BW, FILM_COLOR ->
                    definitions.require(creation.definitionId()).initialUses();
            default -> 0;
        };
    }

    /**
     * Captures the current epoch as the transaction's base; refused while a commit is running.
     */
    public ItemTransaction beginTransaction() {
        requireUsable();
        if (committing) {
            throw new IllegalStateException("Reentrant item transaction");
        }
        return new ItemTransaction(this, itemEpoch);
    }

    /**
     * Shared guard for ItemTransaction: a transaction opened at epoch 4 fails here once any other
     * writing commit has moved the store to 5.
     */
    void requireEpoch(long expected) {
        requireUsable();
        if (itemEpoch != expected) {
            throw new IllegalStateException("Item state changed during transaction");
        }
    }

    /**
     * Epoch-checked lookup that returns null for an unknown id, where requireAt throws.
     */
    MatchItem findAt(long expected, UUID id) {
        requireEpoch(expected);
        return items.get(id);
    }

    MatchItem requireAt(long expected, UUID id) {
        requireEpoch(expected);
        return requireItem(id);
    }

    private void requireUsable() {
        if (commitFailure != null) {
            throw new ItemCommitFailureException(commitFailure);
        }
    }

    public void commit(ItemTransaction transaction, long tick) {
        commit(transaction, tick, NO_COMPANION);
    }

    public void commit(ItemTransaction transaction, long tick,
                       PreparedItemCompanion companion) {
        requireUsable();
        if (committing) {
            throw new IllegalStateException("Reentrant item commit");
        }
        committing = true;
        try {
            // Freezing seals the transaction, so the same transaction cannot be committed twice.
            ItemChanges changes = transaction.freezeFor(this);
            PreparedItemCommit plan = planner.prepare(changes, tick,
                    Objects.requireNonNull(companion), matchId, custody);
            // The epoch is checked after planning and again after companion validation, so writes
            // land only on the state the plan was built from.
            requireEpoch(changes.baseEpoch());
            plan.companion().validateCurrent();
            requireEpoch(changes.baseEpoch());
            // Math.incrementExact throws on overflow before anything is written and outside the
            // inner try, so that failure does not mark the store failed.
            long nextEpoch = changes.writes().isEmpty()
                    ? itemEpoch
                    : Math.incrementExact(itemEpoch);
            // Nothing below is rolled back: writes, index delta, custody and companion are applied
            // in order, and a throw from any of them leaves the store marked failed.
            try {
                items.putAll(plan.changes().writes());
                plan.indexes().apply(occupancy, byContainer, byHolder,
                        pendingDeliveries);
                plan.custody().apply();
                plan.companion().applyPrepared();
                itemEpoch = nextEpoch;
            } catch (RuntimeException failure) {
                commitFailure = failure;
                throw new ItemCommitFailureException(failure);
            } catch (Error fatal) {
                commitFailure = fatal;
                throw fatal;
            }
        } finally {
            // Reset on every path so a refused or failed commit does not leave the flag stuck;
            // after a recorded failure, requireUsable still refuses later calls.
            committing = false;
        }
    }

    /**
     * Commits with tick 0 rather than a caller-supplied tick.
     */
    public MatchItem changeKind(UUID actor, UUID itemId, ItemKind kind) {
        requireActorControls(actor, require(itemId));
        ItemTransaction transaction = beginTransaction();
        transaction.changeKind(itemId, kind);
        commit(transaction, 0L);
        return items.get(itemId);
    }

    /**
     * Example: 3 remaining uses with uses 2 stores 1; uses 4 throws before any transaction opens,
     * and uses 0 throws at once.
     */
    public MatchItem consumeUse(UUID actor, UUID itemId, int uses) {
        if (uses <= 0) {
            throw new IllegalArgumentException("Use count must be positive");
        }
        MatchItem item = require(itemId);
        requireActorControls(actor, item);
        if (item.remainingUses() < uses) {
            throw new IllegalStateException("Insufficient remaining uses");
        }
        ItemTransaction transaction = beginTransaction();
        transaction.setUses(itemId, item.remainingUses() - uses);
        commit(transaction, 0L);
        return items.get(itemId);
    }

    /**
     * Immutable copy of the item map; unlike most readers, it does not check for a recorded commit
     * failure.
     */
    public Map<UUID, MatchItem> snapshot() {
        return Map.copyOf(items);
    }

    public ItemUsageScope usageScope(UUID itemId) {
        return definitions.require(require(itemId).definitionId()).scope();
    }

    /**
     * Definitions not scoped as MATCH_ITEM are rejected before control is checked.
     */
    private void requireActorControls(UUID actor, MatchItem item) {
        if (definitions.require(item.definitionId()).scope() != ItemUsageScope.MATCH_ITEM) {
            throw new IllegalArgumentException("Reference tools do not support gameplay actions");
        }
        if (!controls(actor, item.id())) {
            throw new IllegalArgumentException("Actor does not control item");
        }
    }

    /**
     * Returns the live index set, or an immutable empty one; package callers must not modify it,
     * and the public readers copy it.
     */
    Set<UUID> holderBucket(UUID playerId) {
        return byHolder.getOrDefault(playerId, Set.of());
    }

    Set<UUID> containerBucket(UUID containerId) {
        return byContainer.getOrDefault(containerId, Set.of());
    }

    public Set<UUID> itemsHeldBy(UUID playerId) {
        requireUsable();
        return Set.copyOf(holderBucket(playerId));
    }

    public Set<UUID> itemsIn(UUID containerId) {
        requireUsable();
        return Set.copyOf(containerBucket(containerId));
    }

    public UUID occupant(ItemLocation location) {
        requireUsable();
        return occupancy.get(location);
    }

    public Set<UUID> pendingDeliveries() {
        requireUsable();
        return Set.copyOf(pendingDeliveries);
    }

    public ItemContainerService containers() {
        return containers;
    }

    /**
     * Only exclusive locations are checked; any other location may hold several items.
     */
    public void requireSlotFree(ItemLocation location) {
        requireUsable();
        if (ItemCommitPlanner.exclusive(location) && occupancy.containsKey(location)) {
            throw new IllegalStateException("Item location is occupied");
        }
    }

    /**
     * Recomputes the indexes from the item map. Every item is validated and all results go into
     * fresh maps before the live ones are cleared, so a failed check leaves the old indexes in
     * place.
     */
    void rebuildIndexes() {
        requireUsable();
        if (committing) {
            throw new IllegalStateException("Cannot rebuild indexes during an item commit");
        }
        Map<ItemLocation, UUID> claims = new HashMap<>();
        Map<UUID, Set<UUID>> holders = new HashMap<>();
        Map<UUID, Set<UUID>> children = new HashMap<>();
        Set<UUID> deliveries = new HashSet<>();
        ItemCommitPlanner.EffectiveHolders effectiveHolders =
                new ItemCommitPlanner.EffectiveHolders(items::get);
        for (MatchItem item : items.values()) {
            UUID id = item.id();
            ItemLocation location = item.location();
            if (!matchId.equals(item.matchId())) {
                throw new IllegalArgumentException("Item belongs to another match");
            }
            // putIfAbsent returns the earlier claimant, so a second item at the same exclusive
            // location fails.
            if (ItemCommitPlanner.exclusive(location) && claims.putIfAbsent(location, id) != null) {
                throw new IllegalStateException("Duplicate item location: " + location);
            }
            ItemCommitPlanner.validateDestination(item, items::get, containers);
            // Items with no resolved holder get no holder entry.
            UUID holder = effectiveHolders.resolve(id);
            if (holder != null) {
                holders.computeIfAbsent(holder, ignored -> new HashSet<>()).add(id);
            }
            UUID parent = ItemCommitPlanner.parentOf(location);
            if (parent != null) {
                children.computeIfAbsent(parent, ignored -> new HashSet<>()).add(id);
            }
            if (location instanceof ItemLocation.Delivery) {
                deliveries.add(id);
            }
        }
        occupancy.clear();
        byHolder.clear();
        byContainer.clear();
        pendingDeliveries.clear();
        // The fresh maps are written back into the live index objects, which stay the same
        // instances.
        new ItemIndexDelta(Set.of(), claims, children, holders, Set.of(), deliveries)
                .apply(occupancy, byContainer, byHolder, pendingDeliveries);
    }
}
