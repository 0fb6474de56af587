/*
 * Commits a proposed inventory click in three steps: every destination slot is checked against
 * VeiledInventoryPolicy, the proposal's item mutations are applied to the session's item service
 * at the current tick, and InventoryProjection writes rebuilt stacks into the player's inventory
 * and cursor.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.Map;

import net.dornerex.veiled.game.session.state.GameSession;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InventoryClickCoordinator {
    private final InventoryProjection projection = new InventoryProjection();

    public void commit(GameSession session, ServerPlayer player, VeiledInventoryMenu menu, ProposedInventoryClick proposal) {
        // All destinations are checked before any mutation runs, so a restricted slot rejects the
        // whole proposal with no state changed.
        for (Map.Entry<Integer, ItemStack> entry : proposal.resultingSlots().entrySet()) {
            if (!VeiledInventoryPolicy.allowedSlot(entry.getKey())) {
                throw new IllegalArgumentException("Inventory destination is restricted");
            }
        }
        // Mutations run before projection so the rebuilt stacks carry the revisions produced by
        // these mutations.
        session.items().apply(proposal.itemMutations(), session.currentTick());
        projection.apply(player.getInventory(), menu, session.items(), session.matchId().value(), proposal);
    }
}
