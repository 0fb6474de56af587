/*
 * Handles a crowbar or lockpick used on a block during a match: it gates the attempt, spends one
 * tracked use of the held item, then breaches or opens the targeted portal. Other items and failed
 * session, level or service gates return PASS; a wrong phase, a mismatched item record or an
 * out-of-range target returns FAIL. If the portal change does not apply or throws
 * IllegalArgumentException, restoreUse puts back the item's previous uses and location.
 */
package net.dornerex.veiled.server.item.physical;

import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public final class DoorToolService {
    private DoorToolService() {}

    public static InteractionResult use(
        ServerPlayer player, ServerLevel level, InteractionHand hand,
        BlockHitResult hit, GameSession session, MatchPortalStateController portalStates,
        MatchPortalAccessService portalAccess, ServerLevel matchLevel
    ) {
        ItemStack stack = player.getItemInHand(hand);
        net.dornerex.veiled.game.items.item.model.ItemKind tool =
            VeiledItems.kind(stack.getItem());
        if (tool != net.dornerex.veiled.game.items.item.model.ItemKind.CROWBAR
            && tool != net.dornerex.veiled.game.items.item.model.ItemKind.LOCKPICK) {
            return InteractionResult.PASS;
        }
        /*
         * Portal tools share the same live-session gate as other physical item
         * use.
         */
        net.dornerex.veiled.server.GameManager manager =
            net.dornerex.veiled.server.ServerRuntime.get(level.getServer());
        if (!net.dornerex.veiled.server.item.physical.MatchPhysicalAccess.mutation(
            manager, session, player
        ) || matchLevel != level || player.level() != level
            || portalStates == null || portalAccess == null) return InteractionResult.PASS;
        // Tools work only in the FREE_DAY phase; other phases fail once the session gates have
        // passed.
        if (session.phase() != net.dornerex.veiled.game.session.state.MatchPhase.FREE_DAY) {
            return InteractionResult.FAIL;
        }
        // Maps the hand to the inventory index the item record should hold: the selected hotbar
        // slot for the main hand, 40 for the offhand.
        int slot = hand == InteractionHand.MAIN_HAND
            ? player.getInventory().getSelectedSlot()
            : 40;
        MatchItem item = new ItemStackAdapter().validate(
            stack, session.matchId().value(), session.items()
        );
        // The tracked item must be held by this player at exactly that index, be the same tool
        // kind and have a use left, and the block must be within interaction range.
        if (item == null || !item.location().equals(new ItemLocation.Held(player.getUUID(), slot))
            || item.kind() != tool || item.remainingUses() < 1 || player.isSpectator()
            || !player.isWithinBlockInteractionRange(hit.getBlockPos(), 0.0)) {
            return InteractionResult.FAIL;
        }
        boolean consumed = false;
        try {
            // A crowbar on an already breached portal succeeds without spending a use.
            if (tool == net.dornerex.veiled.game.items.item.model.ItemKind.CROWBAR
                && portalStates.isBreached(hit.getBlockPos())) return InteractionResult.SUCCESS;
            if (!consumeUse(session, player, item)) return InteractionResult.FAIL;
            consumed = true;
            // A crowbar counts as applied if breach returns true or the portal is breached
            // afterwards; a lockpick needs openOnceWithBypass to return true.
            boolean applied = tool
                    == net.dornerex.veiled.game.items.item.model.ItemKind.CROWBAR
                ? portalStates.breach(hit.getBlockPos())
                    || portalStates.isBreached(hit.getBlockPos())
                : portalStates.openOnceWithBypass(
                    player, hit.getBlockPos(), portalAccess
                );
            if (!applied) {
                restoreUse(session, player, item);
                consumed = false;
                return InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS;
        } catch (IllegalArgumentException invalidTarget) {
            // Refunds only when the use was actually spent; an exception before consumption leaves
            // the item untouched.
            if (consumed) restoreUse(session, player, item);
            return InteractionResult.FAIL;
        }
    }

    private static boolean consumeUse(
        GameSession session, ServerPlayer player, MatchItem item
    ) {
        // Spends one use through the session's item operations, with a fresh request id and the
        // item's revision from validation.
        var result = session.itemOperations().useLimitedTool(
            player.getUUID(), ItemRequestIds.create(), item.id(),
            item.revision(), session.currentTick()
        );
        if (result.status()
            != net.dornerex.veiled.game.items.item.model.ItemOperationResult.Status.SUCCEEDED) {
            return false;
        }
        // Resyncs the player's real inventory with the item records after the use is recorded.
        session.host().reconcileMatchInventory(session, player.getUUID());
        return true;
    }

    private static void restoreUse(
        GameSession session, ServerPlayer player, MatchItem before
    ) {
        // Reads the current revision so the Move applies against the record as it is now. Example:
        // uses that consumeUse dropped from 3 to 2 are set back to 3, and the item returns to its
        // held slot.
        MatchItem current = session.items().require(before.id());
        session.items().apply(java.util.List.of(
            new net.dornerex.veiled.game.items.item.model.ItemMutation.SetUses(
                before.id(), before.remainingUses()
            ),
            new net.dornerex.veiled.game.items.item.model.ItemMutation.Move(
                before.id(), before.location(), current.revision()
            )
        ), session.currentTick());
        session.host().reconcileMatchInventory(session, player.getUUID());
    }
}
