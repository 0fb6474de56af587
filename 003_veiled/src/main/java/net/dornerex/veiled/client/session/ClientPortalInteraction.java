/*
 * Filters client-side block use in the match world. Ordinary observers in an observed match are
 * refused on passable portals and told to sneak through. Door use is checked against the
 * ClientPortalPolicyState snapshot in this order: night lock, administrator bypass, held tools,
 * day phase, then room access. FAIL refuses the use, with a feedback message where deny is called.
 * SUCCESS ends processing as handled, and PASS leaves the normal behaviour.
 */
package net.dornerex.veiled.client.session;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ClientPortalInteraction {
    private ClientPortalInteraction() {}

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // The observer check comes first and applies to any passable portal, not only doors.
            if (level.isClientSide()
                && ClientAudienceState.isLocalOrdinaryObserver()
                && ClientAudienceState.inObservedMatch()
                && ObserverPortalCollisionPolicy.isPassablePortal(level.getBlockState(hit.getBlockPos()))) {
                ClientOnboarding.observerPortalEncountered();
                return deny(player, "message.veiled.observe.sneak_through");
            }
            // Everything below deals only with doors on the client side; other blocks and
            // server-side calls pass through.
            if (!level.isClientSide()
                || !(level.getBlockState(hit.getBlockPos()).getBlock() instanceof DoorBlock)) return InteractionResult.PASS;
            var policy = ClientPortalPolicyState.current();
            if (!ClientPortalPolicyState.isMatchWorld((ClientLevel) level)) return InteractionResult.PASS;
            // The level is the match world but no snapshot has arrived yet, so door use is blocked
            // outright.
            if (policy == null) return InteractionResult.FAIL;
            var pos = hit.getBlockPos();
            var state = level.getBlockState(pos);
            // Door rules are keyed by the lower half, so a click on the upper half is mapped one
            // block down.
            var lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            var rule = ClientPortalPolicyState.door(lower);
            // Doors without a rule behave normally.
            if (rule == null) return InteractionResult.PASS;
            // Night lock is tested before bypass, so administrators are refused at night too.
            if (policy.nightLocked()) return deny(player, "message.veiled.portal.night_locked");
            if (policy.administratorBypass()) return InteractionResult.PASS;
            var tool = VeiledItems.kind(player.getItemInHand(hand).getItem());
            // Holding a crowbar, lockpick or lantern returns SUCCESS before the phase and access
            // checks run.
            if (tool == ItemKind.CROWBAR || tool == ItemKind.LOCKPICK || tool == ItemKind.LANTERN) return InteractionResult.SUCCESS;
            // Outside FREE_DAY, doors with a rule fall back to default handling.
            if (policy.phase() != MatchPhase.FREE_DAY) return InteractionResult.PASS;
            if (!ClientPortalPolicyState.mayUse(player, rule, level.getBlockState(lower))) {
                return deny(player, "message.veiled.portal.access_denied");
            }
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * Shows a three-second message only for the local player, and returns FAIL in every case.
     */
    private static InteractionResult deny(Player player, String key) {
        if (player instanceof LocalPlayer) {
            ClientUiState.showInteractionFeedback(Component.translatable(key), VeiledTicks.seconds(3));
        }
        return InteractionResult.FAIL;
    }
}
