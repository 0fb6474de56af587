/*
 * Writes a click proposal's resulting slots and cursor into the live inventory and menu,
 * rebuilding each match item stack from current item state, then marks the inventory changed and
 * sends the full menu state to the client.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class InventoryProjection {
    private final ItemStackAdapter stacks = new ItemStackAdapter();

    public void apply(Inventory inventory, AbstractContainerMenu menu, ItemService items, UUID matchId, ProposedInventoryClick proposal) {
        for (Map.Entry<Integer, ItemStack> entry : proposal.resultingSlots().entrySet()) {
            inventory.setItem(entry.getKey(), refresh(entry.getValue(), matchId, items));
        }
        menu.setCarried(refresh(proposal.resultingCursor(), matchId, items));
        inventory.setChanged();
        menu.broadcastFullState();
    }

    /**
     * Uses inspect without the revision check, since proposal stacks may carry revisions older
     * than the mutations just applied; an invalid stack throws part way through apply, after
     * earlier slots have been written.
     */
    private ItemStack refresh(ItemStack represented, UUID matchId, ItemService items) {
        if (represented.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStackAdapter.IdentityResult identity = stacks.inspect(represented, matchId, items);
        if (identity.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) {
            throw new IllegalArgumentException("Invalid item representation in inventory proposal");
        }
        if (identity.identity() == ItemStackAdapter.StackIdentity.MATCH_ITEM) {
            return stacks.create(identity.item());
        }
        // Non-match stacks are copied, so the proposal's own stack objects are not placed into the
        // inventory.
        return represented.copy();
    }
}
