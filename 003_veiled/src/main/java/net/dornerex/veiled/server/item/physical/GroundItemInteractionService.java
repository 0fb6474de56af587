/*
 * Moves items between a player and item entities in the world on the server. It covers three
 * actions: swapping the selected hotbar stack with a targeted ground item, dropping an inventory
 * slot, and dropping the stack held on the cursor. Each action first validates the request and,
 * for stacks tied to a match item record, checks the recorded location and player control. It then
 * spawns the new world entity before committing any location moves to the session's item store,
 * and discards that entity if the commit throws. Only after a commit succeeds does it rewrite
 * inventory or cursor stacks and tell the session host which items changed. Stacks with no match
 * record skip the commit and move as plain stacks.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.inventory.InteractGroundItemPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GroundItemInteractionService {
    /**
     * Enlarges item bounding boxes for the ray tests in visibleTarget. It applies both to the
     * target and to every competing item entity, so closeness is judged on equally enlarged boxes.
     */
    private static final double SELECTION_MARGIN = 0.25D;

    private final GroundItemMaterializer materializer = new GroundItemMaterializer();
    private final ItemStackAdapter stacks = new ItemStackAdapter();

    /**
     * Returns REJECTED when policy forbids the player or the match id differs. It returns
     * NO_CHANGE whenever the client's view of the entity is stale: the entity id, UUID, item id
     * and revision must all match, so a swap only lands on the exact item version the client aimed
     * at.
     */
    public Outcome interact(GameManager lifecycle, GameSession session, ServerPlayer player, InteractGroundItemPayload payload) {
        if (!GroundItemInteractionPolicy.canInteract(lifecycle, session, player) || !session.matchId().value().equals(payload.matchId())) return Outcome.REJECTED;
        Entity candidate = player.level().getEntity(payload.entityId());
        if (!(candidate instanceof ItemEntity groundEntity) || groundEntity.isRemoved() || !groundEntity.getUUID().equals(payload.entityUuid()))
            return Outcome.NO_CHANGE;
        if (!visibleTarget(player, groundEntity)) return Outcome.NO_CHANGE;
        UUID entityItemId;
        // The item id is stored as a string component; a malformed value is treated as a stale
        // target instead of escaping as an exception.
        String representedItem = groundEntity.getItem().get(VeiledItems.ITEM_INSTANCE);
        if (representedItem != null) {
            try {
                entityItemId = UUID.fromString(representedItem);
            } catch (IllegalArgumentException invalid) {
                return Outcome.NO_CHANGE;
            }
        } else {
            entityItemId = null;
        }
        Long revision = groundEntity.getItem().get(VeiledItems.ITEM_REVISION);
        // Plain stacks pass when both ids are null. For a tracked item the revision must be
        // present and equal to the expected one, so a revision missing from the stack also fails.
        if (!Objects.equals(entityItemId, payload.expectedItemId())
                || entityItemId != null && (revision == null || revision != payload.expectedRevision()))
            return Outcome.NO_CHANGE;

        int slot = player.getInventory().getSelectedSlot();
        // Only hotbar slots 0 to 8 can take part in a swap.
        if (slot < 0 || slot >= 9) return Outcome.NO_CHANGE;
        // Both stacks are copied so nothing on the live entity or in the inventory changes before
        // the commit succeeds.
        ItemStack groundStack = groundEntity.getItem().copy();
        if (groundStack.isEmpty()) return Outcome.NO_CHANGE;
        ItemStack heldStack = player.getInventory().getItem(slot).copy();
        MatchItem groundRecord;
        MatchItem heldRecord;
        try {
            // Each stack's record must sit exactly where the stack physically is: the ground
            // record at Ground of this entity, the held record at Held for this player and slot.
            // Otherwise represented throws and the swap is dropped.
            groundRecord = represented(session, groundStack, new ItemLocation.Ground(groundEntity.getUUID()));
            heldRecord = represented(session, heldStack, new ItemLocation.Held(player.getUUID(), slot));
        } catch (InvalidRepresentation invalid) {
            return Outcome.NO_CHANGE;
        }
        // The held item must be under this player's control before it can be put on the ground.
        if (heldRecord != null && !session.items().controls(player.getUUID(), heldRecord.id()))
            return Outcome.NO_CHANGE;
        // The held stack gets a fresh UUID, which also becomes its Ground location in the commit,
        // and it is spawned at the ground entity's position before anything is committed. If
        // spawning fails, nothing has changed yet.
        UUID heldWorldId = heldStack.isEmpty() ? null : UUID.randomUUID();
        ItemEntity heldWorldEntity = null;
        if (heldWorldId != null) {
            heldWorldEntity = materializer.create(player.level(), heldWorldId, groundEntity.position(), heldStack);
            if (!materializer.spawn(player.level(), heldWorldEntity)) return Outcome.NO_CHANGE;
        }

        List<ItemMutation> mutations = new ArrayList<>(2);
        if (groundRecord != null)
            mutations.add(new ItemMutation.Move(groundRecord.id(), new ItemLocation.Held(player.getUUID(), slot), groundRecord.revision()));
        if (heldRecord != null) {
            // The droppable check runs after the spawn, so the entity already spawned for the held
            // stack has to be discarded here.
            if (!session.itemSystems().definitions().require(heldRecord.definitionId()).droppable()) {
                if (heldWorldEntity != null) heldWorldEntity.discard();
                return Outcome.REJECTED;
            }
            mutations.add(new ItemMutation.Move(heldRecord.id(), new ItemLocation.Ground(heldWorldId), heldRecord.revision()));
        }
        try {
            // Both moves go through one apply call, each with its expected revision.
            // IllegalArgumentException or IllegalStateException counts as a refused commit and
            // gives NO_CHANGE. Any other runtime failure is recorded if it is a commit fault,
            // logged and rethrown. In every failure case the pre-spawned entity is discarded.
            if (!mutations.isEmpty()) session.items().apply(mutations, session.currentTick());
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            if (heldWorldEntity != null) heldWorldEntity.discard();
            return Outcome.NO_CHANGE;
        } catch (RuntimeException failure) {
            if (heldWorldEntity != null) heldWorldEntity.discard();
            if (failure instanceof ItemCommitFailureException commitFailure) lifecycle.recordItemCommitFault(session, commitFailure);
            Veiled.LOGGER.error("Ground-item exchange failed in match {} for ground item {} and held item {}",
                    session.matchId().value(), groundRecord == null ? null : groundRecord.id(),
                    heldRecord == null ? null : heldRecord.id(), failure);
            throw failure;
        }
        // The hotbar slot gets a stack rebuilt from the committed record so it carries the new
        // revision, or the copied plain stack when untracked. A plain held stack keeps the copy it
        // was spawned with.
        player.getInventory().setItem(slot, groundRecord == null ? groundStack : stacks.create(session.items().require(groundRecord.id())));
        if (heldWorldEntity != null && heldRecord != null)
            heldWorldEntity.setItem(stacks.create(session.items().require(heldRecord.id())));
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // The targeted entity is removed only after the commit and the inventory update have both
        // happened.
        groundEntity.discard();
        // Both records are passed; synchronize skips nulls, so a swap of two plain stacks notifies
        // nobody.
        synchronize(session, groundRecord, heldRecord);
        return Outcome.APPLIED;
    }

    /**
     * Uses the ordinary launch velocity taken from the player's view.
     */
    public Outcome dropSelected(ServerPlayer player, boolean allItems) {
        return dropSelected(player, allItems, ItemLaunch.ordinary(player));
    }

    public Outcome dropSelected(ServerPlayer player, boolean allItems, ItemLaunch launch) {
        Outcome outcome = dropSlot(player, player.getInventory().getSelectedSlot(), allItems, launch);
        // Any result other than APPLIED resends the full inventory state, so the client's view is
        // reset to what the server holds.
        if (outcome != Outcome.APPLIED) resynchronizeInventory(player);
        return outcome;
    }

    public Outcome dropSlot(ServerPlayer player, int slot, boolean entireStack) {
        return dropSlot(player, slot, entireStack, ItemLaunch.ordinary(player));
    }

    public Outcome dropSlot(ServerPlayer player, int slot, boolean entireStack, ItemLaunch launch) {
        GameManager lifecycle = ServerRuntime.find(player.level().getServer());
        GameSession session = lifecycle == null ? null : lifecycle.session();
        if (!GroundItemInteractionPolicy.canInteract(lifecycle, session, player)
                || !VeiledInventoryPolicy.visibleSlot(slot)) return Outcome.REJECTED;
        Inventory inventory = player.getInventory();
        ItemStack selected = inventory.getItem(slot);
        if (selected.isEmpty()) return Outcome.NO_CHANGE;
        // A stack that claims a match item the session does not accept is refused without changes.
        ItemStackAdapter.IdentityResult identity = stacks.inspectCurrent(selected, session.matchId().value(), session.items());
        if (identity.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) return Outcome.NO_CHANGE;
        MatchItem representedItem = identity.item();
        // A tracked item must be recorded as Held by this player in this exact slot and be
        // controlled by them.
        if (representedItem != null && (!(representedItem.location() instanceof ItemLocation.Held held)
                || !held.playerId().equals(player.getUUID()) || held.slot() != slot
                || !session.items().controls(player.getUUID(), representedItem.id())))
            return Outcome.NO_CHANGE;
        if (representedItem != null && !session.itemSystems().definitions().require(representedItem.definitionId()).droppable())
            return Outcome.REJECTED;
        // Tracked items always drop the whole stack, whatever entireStack says; plain stacks drop
        // one unless entireStack is set. For example, a plain stack of 16 with entireStack false
        // drops 1 and leaves 15, while a tracked stack of 16 drops all 16 and leaves an empty
        // slot.
        int dropCount = representedItem == null && !entireStack ? 1 : selected.getCount();

        ItemStack dropped = selected.copy();
        dropped.setCount(dropCount);
        ItemStack remaining = selected.copy();
        remaining.shrink(dropCount);
        UUID entityId = UUID.randomUUID();
        ItemEntity entity = materializer.create(player.level(), entityId, materializer.dropPosition(player), dropped);
        entity.setDeltaMovement(launch.velocity());
        // A blocked spawn leaves the inventory untouched; dropSelected then resends the inventory
        // state.
        if (!materializer.spawn(player.level(), entity)) return Outcome.NO_CHANGE;
        if (representedItem != null) {
            try {
                session.items().apply(List.of(new ItemMutation.Move(representedItem.id(),
                        new ItemLocation.Ground(entityId), representedItem.revision())), session.currentTick());
                // The entity's stack is rebuilt from the committed record so it carries the
                // post-move revision.
                entity.setItem(stacks.create(session.items().require(representedItem.id())));
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                entity.discard();
                return Outcome.NO_CHANGE;
            } catch (RuntimeException failure) {
                entity.discard();
                if (failure instanceof ItemCommitFailureException commitFailure) lifecycle.recordItemCommitFault(session, commitFailure);
                Veiled.LOGGER.error("Ground drop failed in match {} for item {}", session.matchId().value(), representedItem.id(), failure);
                throw failure;
            }
        }
        // The slot is shrunk only after the spawn and, for tracked items, the commit have
        // succeeded.
        inventory.setItem(slot, remaining);
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
        synchronize(session, representedItem);
        return Outcome.APPLIED;
    }

    /**
     * Drops the whole carried stack. A tracked item must be recorded at Cursor for this player and
     * this menu id.
     */
    public Outcome dropCursor(ServerPlayer player, int menuId, ItemStack cursor) {
        GameManager lifecycle = ServerRuntime.find(player.level().getServer());
        GameSession session = lifecycle == null ? null : lifecycle.session();
        if (!GroundItemInteractionPolicy.canInteract(lifecycle, session, player) || cursor.isEmpty()) return Outcome.REJECTED;
        ItemStackAdapter.IdentityResult identity = stacks.inspectCurrent(cursor, session.matchId().value(), session.items());
        if (identity.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) return Outcome.NO_CHANGE;
        MatchItem representedItem = identity.item();
        if (representedItem != null && (!representedItem.location().equals(new ItemLocation.Cursor(player.getUUID(), menuId))
                || !session.items().controls(player.getUUID(), representedItem.id()))) return Outcome.NO_CHANGE;
        if (representedItem != null && !session.itemSystems().definitions().require(representedItem.definitionId()).droppable())
            return Outcome.REJECTED;
        UUID entityId = UUID.randomUUID();
        ItemEntity entity = materializer.create(player.level(), entityId, materializer.dropPosition(player), cursor);
        // Uses the same velocity formula as ItemLaunch.ordinary.
        entity.setDeltaMovement(player.getViewVector(1.0F).scale(0.2).add(0.0, 0.1, 0.0));
        if (!materializer.spawn(player.level(), entity)) return Outcome.NO_CHANGE;
        if (representedItem != null) {
            try {
                session.items().apply(List.of(new ItemMutation.Move(representedItem.id(),
                        new ItemLocation.Ground(entityId), representedItem.revision())), session.currentTick());
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                entity.discard();
                return Outcome.NO_CHANGE;
            } catch (RuntimeException failure) {
                entity.discard();
                if (failure instanceof ItemCommitFailureException commitFailure) lifecycle.recordItemCommitFault(session, commitFailure);
                Veiled.LOGGER.error("Cursor drop failed in match {} for item {}", session.matchId().value(), representedItem.id(), failure);
                throw failure;
            }
            entity.setItem(stacks.create(session.items().require(representedItem.id())));
        }
        // The cursor is cleared only once the entity exists and any commit has succeeded.
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.containerMenu.broadcastChanges();
        synchronize(session, representedItem);
        return Outcome.APPLIED;
    }

    /**
     * Collects the distinct non-null item ids and makes no host call when there are none. A host
     * failure is logged and not rethrown, because the item commit and the world changes have
     * already been made by then.
     */
    private static void synchronize(GameSession session, MatchItem... items) {
        HashSet<UUID> transformed = new HashSet<>();
        for (MatchItem item : items) {
            if (item != null) transformed.add(item.id());
        }
        if (transformed.isEmpty()) return;
        try {
            session.host().synchronizeTransformedItems(session, transformed);
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Could not synchronize committed ground-item transfer in match {} for items {}",
                    session.matchId().value(), transformed, failure);
        }
    }

    /**
     * Resends the player inventory menu and also any other container the player has open.
     */
    private static void resynchronizeInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastFullState();
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastFullState();
    }

    /**
     * Returns null for a plain stack. It throws InvalidRepresentation for an invalid match item,
     * or when the record's location differs from the expected one.
     */
    private MatchItem represented(GameSession session, ItemStack stack, ItemLocation expected) {
        ItemStackAdapter.IdentityResult result = stacks.inspectCurrent(stack, session.matchId().value(), session.items());
        if (result.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) throw new InvalidRepresentation();
        MatchItem item = result.item();
        if (item != null && !item.location().equals(expected)) throw new InvalidRepresentation();
        return item;
    }

    /**
     * The target must be in the same level and within 64 blocks, compared squared as 4096. A ray
     * from the eye along the view vector, as long as the entity interaction range, must hit the
     * target's enlarged box. No block collider may be closer than that hit, and no other live item
     * entity's enlarged box may be hit closer.
     */
    private static boolean visibleTarget(ServerPlayer player, ItemEntity entity) {
        if (entity.level() != player.level() || entity.position().distanceToSqr(player.position()) > 64.0D * 64.0D) return false;
        Vec3 eye = player.getEyePosition();
        double range = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(range));
        Optional<Vec3> hit = entity.getBoundingBox().inflate(SELECTION_MARGIN).clip(eye, end);
        if (hit.isEmpty()) return false;
        BlockHitResult wall = player.level().clip(new ClipContext(eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The block ray runs only up to the target hit point, so a MISS means the line to the item
        // is clear.
        if (wall.getType() != HitResult.Type.MISS && eye.distanceToSqr(wall.getLocation()) < eye.distanceToSqr(hit.get())) return false;
        double distance = eye.distanceToSqr(hit.get());
        // The candidate search box spans from the eye to the ray's end, enlarged by the same
        // margin as the item boxes.
        for (ItemEntity other : player.level().getEntitiesOfClass(ItemEntity.class, new AABB(eye, end).inflate(SELECTION_MARGIN),
                candidate -> !candidate.isRemoved() && candidate != entity)) {
            Optional<Vec3> otherHit = other.getBoundingBox().inflate(SELECTION_MARGIN).clip(eye, end);
            if (otherHit.isPresent() && eye.distanceToSqr(otherHit.get()) < distance) return false;
        }
        return true;
    }

    /**
     * APPLIED means state changed. NO_CHANGE means a stale, blocked or empty request left
     * everything as it was. REJECTED means the policy, the slot, an empty cursor or a
     * non-droppable definition refused the action.
     */
    public enum Outcome {APPLIED, NO_CHANGE, REJECTED}

    /**
     * Used only inside interact, to leave it with NO_CHANGE when a stack's representation check
     * fails.
     */
    private static final class InvalidRepresentation extends RuntimeException {
    }
}
