/*
 * Places and picks up lantern items in a match when a player right-clicks a block. useOnBlock
 * first requires a live session and mutation access. Clicking an existing lantern block goes to
 * pickUp; otherwise a held, ledger-tracked lantern is placed on the clicked face. Placement
 * records the move in the session's item operations before setting the block and moves the item
 * back to the player's slot if the world rejects it. Pickup clears the block first and restores it
 * if the item operation fails. Each path resyncs the player's match inventory through the session
 * host on success.
 */
package net.dornerex.veiled.network.receiver.inventory;

import java.util.UUID;

import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemOperationResult;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class LanternNetworking {
    private LanternNetworking() {}
    public static InteractionResult useOnBlock(ServerPlayer player, ServerLevel level, InteractionHand hand, BlockHitResult hit) {
        GameManager manager = ServerRuntime.get(level.getServer());
        GameSession session = manager.session();
        // PASS leaves the click unhandled here, so other handlers can still act on it when there
        // is no match or the player may not change match items.
        if (session == null || !MatchPhysicalAccess.mutation(manager, session, player)) return InteractionResult.PASS;
        BlockPos clicked = hit.getBlockPos();
        // The lantern-block check comes before the held-item check, so a placed lantern can be
        // picked up with any item or an empty hand.
        if (level.getBlockState(clicked).is(VeiledBlocks.LANTERN)) return pickUp(player, level, clicked, session);
        ItemStack stack = player.getItemInHand(hand);
        if (VeiledItems.kind(stack.getItem()) != ItemKind.LANTERN) return InteractionResult.PASS;
        if (!MatchPhysicalAccess.duringFreeDay(manager, session, player)) return InteractionResult.FAIL;
        // Maps the hand to the inventory index the item ledger uses: the selected hotbar slot for
        // the main hand, SLOT_OFFHAND for the off hand.
        int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
        MatchItem item = new ItemStackAdapter().validate(stack, session.matchId().value(), session.items());
        // The stack must resolve to a tracked lantern whose recorded location is exactly this
        // player's slot; a stack the ledger places anywhere else is refused instead of placed.
        if (item == null || item.kind() != ItemKind.LANTERN || !item.location().equals(new ItemLocation.Held(player.getUUID(), slot))) return InteractionResult.FAIL;
        // The target is the neighbour on the clicked face, so clicking the top of a block at y=64
        // places at y=65.
        BlockPos destination = hit.getBlockPos().relative(hit.getDirection());
        // Reach is measured to the clicked block with no extra margin, and the target must be
        // replaceable so an existing solid block is never overwritten.
        if (!player.isWithinBlockInteractionRange(clicked, 0.0) || !level.getBlockState(destination).canBeReplaced()) return InteractionResult.FAIL;
        ItemLocation.Placed placed = placed(level, destination);
        try {
            ItemOperationResult result = session.itemOperations().placeItem(player.getUUID(), ItemRequestIds.create(), item.id(), placed, session.currentTick());
            if (result.status() != ItemOperationResult.Status.SUCCEEDED) return InteractionResult.FAIL;
        } catch (ItemCommitFailureException failure) {
            // Commit failures propagate unchanged, while any other runtime error from placeItem
            // counts as a rejected placement.
            throw failure;
        } catch (RuntimeException failure) {
            return InteractionResult.FAIL;
        }
        BlockState lantern = VeiledBlocks.LANTERN.defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients.
        if (!level.setBlock(destination, lantern, 3)) {
            // The ledger already shows the lantern as placed, so it is moved back to the held slot
            // to keep ledger and world in agreement.
            session.items().moveFromSystem(item.id(), new ItemLocation.Held(player.getUUID(), slot), session.currentTick());
            return InteractionResult.FAIL;
        }
        session.host().reconcileMatchInventory(session, player.getUUID());
        return InteractionResult.SUCCESS;
    }
    /**
     * Removes the block before committing the retrieval, and puts the captured block state back
     * when the commit throws or does not succeed.
     */
    private static InteractionResult pickUp(ServerPlayer player, ServerLevel level, BlockPos position, GameSession session) {
        if (!MatchPhysicalAccess.duringFreeDay(ServerRuntime.get(level.getServer()), session, player)) return InteractionResult.FAIL;
        ItemLocation.Placed location = placed(level, position);
        MatchItem item = session.items().snapshot().values().stream()
            .filter(candidate -> candidate.kind() == ItemKind.LANTERN && candidate.location().equals(location)).findFirst().orElse(null);
        if (item == null) return InteractionResult.FAIL;
        // A full hotbar and offhand (-1) fails before the world is touched.
        int slot = freeSlot(player, session, player.getUUID());
        if (slot < 0) return InteractionResult.FAIL;
        BlockState state = level.getBlockState(position);
        if (!level.setBlock(position, Blocks.AIR.defaultBlockState(), 3)) return InteractionResult.FAIL;
        ItemOperationResult result;
        try {
            result = session.itemOperations().retrievePlacedItem(player.getUUID(), ItemRequestIds.create(), item.id(), slot, item.revision(), session.currentTick());
        } catch (RuntimeException failure) {
            level.setBlock(position, state, 3);
            throw failure;
        }
        if (result.status() != ItemOperationResult.Status.SUCCEEDED) { level.setBlock(position, state, 3); return InteractionResult.FAIL; }
        session.host().reconcileMatchInventory(session, player.getUUID());
        return InteractionResult.SUCCESS;
    }
    /**
     * Scans hotbar slots 0 to 8 and then the offhand, returning the first slot that is empty in
     * the real inventory and has no held item recorded for this player in the ledger; returns -1
     * when none qualifies.
     */
    private static int freeSlot(ServerPlayer player, GameSession session, UUID playerId) {
        for (int slot = 0; slot < 9; slot++) {
            int candidateSlot = slot;
            boolean recorded = session.items().snapshot().values().stream()
                .anyMatch(item -> item.location() instanceof ItemLocation.Held held && held.playerId().equals(playerId) && held.slot() == candidateSlot);
            if (!recorded && player.getInventory().getItem(slot).isEmpty()) return slot;
        }
        int offhand = Inventory.SLOT_OFFHAND;
        boolean recorded = session.items().snapshot().values().stream()
            .anyMatch(item -> item.location() instanceof ItemLocation.Held held && held.playerId().equals(playerId) && held.slot() == offhand);
        return !recorded && player.getInventory().getItem(offhand).isEmpty() ? offhand : -1;
    }
    /**
     * Placement and pickup both build locations this way, dimension identifier string plus block
     * coordinates, so equals can match a placed record to its block.
     */
    private static ItemLocation.Placed placed(ServerLevel level, BlockPos pos) {
        return new ItemLocation.Placed(level.dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
    }
}
