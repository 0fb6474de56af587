/*
 * Brings a player's inventory, a cursor-carried stack and ground item entities into line with the
 * session's item registry. reconcilePlayer walks every inventory slot, clearing invalid or
 * misplaced match stacks and rebuilding those that agree with the registry's Held location, then
 * fills empty slots for held items that got no stack. refreshTransformedItems first reconciles
 * each holder of the changed items, then checks each item's stack for its location, rewriting
 * cursor and ground stacks from the registry. Registry state is always read from the session
 * passed in; the class itself keeps only the host and a stack adapter.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Makes Minecraft inventories, carried stacks, and ground stacks obey the authoritative registry. */
public final class MatchItemCoordinator {
    /**
     * The adapter both classifies existing stacks against the registry and builds fresh stacks
     * from a MatchItem.
     */
    private final MinecraftMatchHost host; private final ItemStackAdapter stacks = new ItemStackAdapter();

    public MatchItemCoordinator(MinecraftMatchHost host){ this.host = host; }

    /**
     * Restoring is the same operation as reconciling, because the registry alone decides what the
     * inventory should hold.
     */
    public void restorePlayerInventory(GameSession session, UUID playerId){ reconcilePlayer(session, playerId); }

    public void reconcilePlayer(GameSession session, UUID playerId){
        // A player who is not present is skipped and the registry is left unchanged.
        ServerPlayer player = host.player(playerId); if(player == null) return;
        // represented collects ids already given a stack in this pass, so a match item duplicated
        // across slots keeps only one copy.
        Inventory inv = player.getInventory(); Set<UUID> represented = new HashSet<>();
        for(int slot = 0; slot < inv.getContainerSize(); slot++){
            ItemStack stack = inv.getItem(slot); if(stack.isEmpty()) continue;
            ItemStackAdapter.IdentityResult identity = stacks.inspect(stack, session.matchId().value(), session.items());
            if(identity.identity() == ItemStackAdapter.StackIdentity.OTHER_ITEM){
                // Non-match items survive only in allowed slots or as armor that fits the slot;
                // anything else is removed.
                if(!VeiledInventoryPolicy.allowedSlot(slot) && !VeiledInventoryPolicy.compatibleArmor(player, slot, stack)) inv.setItem(slot, ItemStack.EMPTY);
            } else if(identity.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM){
                inv.setItem(slot, ItemStack.EMPTY);
            } else {
                MatchItem item = identity.item();
                // A match stack is kept only if the registry says this player holds it in exactly
                // this slot, the slot is allowed, and no earlier slot already represented it; an
                // item Held at slot 3 but found in slot 5 is cleared here and put back at slot 3
                // by the second pass.
                boolean keep = VeiledInventoryPolicy.allowedSlot(slot) && item.location() instanceof ItemLocation.Held held && held.playerId().equals(playerId) && held.slot() == slot && represented.add(item.id());
                // Kept stacks are rebuilt from the registry rather than left as found, so stale
                // stack data is replaced.
                inv.setItem(slot, keep ? stacks.create(item) : ItemStack.EMPTY);
            }
        }
        // Second pass places held items that found no stack, but only into an empty target slot;
        // if that slot holds something else, the item stays without a stack.
        for(UUID id: session.items().itemsHeldBy(playerId)){ MatchItem item = session.items().require(id); if(item.location() instanceof ItemLocation.Held held && held.playerId().equals(playerId) && VeiledInventoryPolicy.allowedSlot(held.slot()) && !represented.contains(item.id())){ ItemStack current = inv.getItem(held.slot()); if(current.isEmpty()){ inv.setItem(held.slot(), stacks.create(item)); represented.add(item.id()); } } }
        // Marking the inventory changed and broadcasting sends the edited slots to the client.
        inv.setChanged(); player.containerMenu.broadcastChanges();
    }

    /** Reconciles every holder of the given items, then returns the ids whose physical representation was refreshed. */
    public Set<UUID> refreshTransformedItems(GameSession session, Set<UUID> changed){
        // Holders go into a set, so a player holding several changed items is reconciled only
        // once.
        Set<UUID> holders = new HashSet<>(); for(UUID id: changed){ MatchItem item = session.items().require(id); if(item.location() instanceof ItemLocation.Held held) holders.add(held.playerId()); }
        for(UUID holder: holders) reconcilePlayer(session, holder);
        // Only ids whose stack could be confirmed or rewritten go into the result.
        Set<UUID> rendered = new HashSet<>(); for(UUID id: changed){ if(refreshTransformedItem(session, session.items().require(id))) rendered.add(id); }
        return Set.copyOf(rendered);
    }

    /** Returns whether every representation required by the item's location matches its authoritative UUID. */
    private boolean refreshTransformedItem(GameSession session, MatchItem item){
        // Delivery, Contained and any other location have no stack to check here, so they count as
        // refreshed.
        return switch(item.location()){
            case ItemLocation.Held held -> {
                ServerPlayer player = host.player(held.playerId());
                if(player == null) yield false;
                ItemStack stack = player.getInventory().getItem(held.slot());
                ItemStackAdapter.IdentityResult identity = stacks.inspectCurrent(stack, session.matchId().value(), session.items());
                // reconcilePlayer has already rebuilt held stacks, so this only confirms that the
                // slot now carries this item's id.
                yield identity.identity() == ItemStackAdapter.StackIdentity.MATCH_ITEM && identity.item().id().equals(item.id());
            }
            case ItemLocation.Cursor cursor -> refreshCursor(session, cursor, item);
            case ItemLocation.Ground ground -> refreshGround(session, ground, item);
            case ItemLocation.Delivery ignored -> true;
            case ItemLocation.Contained ignored -> true;
            default -> true;
        };
    }

    private boolean refreshCursor(GameSession session, ItemLocation.Cursor cursor, MatchItem item){
        ServerPlayer player = host.player(cursor.playerId());
        // A cursor location belongs to one open menu; if the player has since changed menus, the
        // carried stack is left alone.
        if(player == null || player.containerMenu.containerId != cursor.containerId()) return false;
        ItemStack carried = player.containerMenu.getCarried();
        // The carried stack is replaced only when its instance component names this item's UUID,
        // so a different carried item is never overwritten.
        if(!item.id().toString().equals(carried.get(VeiledItems.ITEM_INSTANCE))) return false;
        player.containerMenu.setCarried(stacks.create(item));
        player.containerMenu.broadcastChanges();
        return true;
    }

    private boolean refreshGround(GameSession session, ItemLocation.Ground ground, MatchItem item){
        Entity entity = host.runtimeLevel().getEntity(ground.entityId());
        if(!(entity instanceof ItemEntity itemEntity)) return false;
        ItemStack rendered = itemEntity.getItem();
        // As with the cursor, the ground entity's stack must already carry this item's UUID before
        // it is replaced.
        if(!item.id().toString().equals(rendered.get(VeiledItems.ITEM_INSTANCE))) return false;
        itemEntity.setItem(stacks.create(item));
        return true;
    }
}
