/*
 * Settles the carried cursor item for one player's menu by moving its record to a concrete
 * location and updating the matching vanilla stack. It prefers the first empty hotbar slot, then
 * the offhand, and otherwise spawns a ground entity; each path applies an ItemMutation.Move
 * through the session and then rebuilds the stack from the record as it is after the move.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.physical.GroundItemMaterializer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Converts the authoritative cursor item into a concrete location: a held
 * slot or a ground entity.
 */
final class InventoryCursorSettlement {
    private final VeiledInventoryMenu menu;
    private final Inventory inventory;
    private final GameSession session;
    private final UUID ownerId;
    private final ItemStackAdapter stackAdapter;

    InventoryCursorSettlement(
            VeiledInventoryMenu menu,
            Inventory inventory,
            GameSession session,
            UUID ownerId,
            ItemStackAdapter stackAdapter
    ) {
        this.menu = menu;
        this.inventory = inventory;
        this.session = session;
        this.ownerId = ownerId;
        this.stackAdapter = stackAdapter;
    }

    /**
     * Places a validated cursor item into a free hotbar or offhand slot, or
     * drops it on the ground when none is free.
     */
    boolean settle(ServerPlayer player, MatchItem item) {
        // A null item means nothing is carried, which counts as settled.
        if (item == null) {
            return true;
        }
        // Hotbar slots 0 to 8 are scanned in order and the lowest empty one wins; the offhand is
        // used only when all nine are full.
        int freeSlot = -1;
        for (int index = 0; index < 9; index++) {
            if (inventory.getItem(index).isEmpty()) {
                freeSlot = index;
                break;
            }
        }
        if (freeSlot < 0 && inventory.getItem(Inventory.SLOT_OFFHAND).isEmpty()) {
            freeSlot = Inventory.SLOT_OFFHAND;
        }
        if (freeSlot >= 0) {
            // The Move passes the item's current revision, and the stack is then rebuilt from
            // require so it carries whatever revision the move produced.
            session.items().apply(List.of(new ItemMutation.Move(
                    item.id(),
                    new ItemLocation.Held(ownerId, freeSlot),
                    item.revision()
            )), session.currentTick());
            inventory.setItem(freeSlot, stackAdapter.create(session.items().require(item.id())));
            menu.setCarried(ItemStack.EMPTY);
            return true;
        }

        GroundItemMaterializer materializer = new GroundItemMaterializer();
        UUID entityId = UUID.randomUUID();
        ItemEntity entity = materializer.create(
                player.level(),
                entityId,
                materializer.dropPosition(player),
                stackAdapter.create(item)
        );
        // The entity is spawned before the record moves; if the mutation then throws, the entity
        // is discarded and the failure rethrown so no ground entity is left without a matching
        // record.
        if (materializer.spawn(player.level(), entity)) {
            try {
                session.items().apply(List.of(new ItemMutation.Move(
                        item.id(),
                        new ItemLocation.Ground(entityId),
                        item.revision()
                )), session.currentTick());
            } catch (RuntimeException failure) {
                entity.discard();
                throw failure;
            }
            // The entity was created with the pre-move stack, so its stack is replaced with one
            // built from the moved record.
            entity.setItem(stackAdapter.create(session.items().require(item.id())));
            menu.setCarried(ItemStack.EMPTY);
            return true;
        }
        // When spawning fails the record is untouched, the item goes back on the cursor and false
        // reports that it was not settled.
        menu.setCarried(stackAdapter.create(item));
        return false;
    }

}
