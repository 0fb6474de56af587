/*
 * Intercepts two ServerPlayer drop methods. Each first applies the shared lobby and
 * private-waiting block, and only in an active match level does it change anything further. There
 * the selected-item drop is fully replaced by GroundItemInteractionService, while the stack drop
 * refuses Veiled items and lets ordinary stacks drop normally. With no manager, or outside match
 * levels, vanilla dropping goes ahead.
 */
package net.dornerex.veiled.mixin.inventory;

import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.physical.GroundItemInteractionService;
import net.dornerex.veiled.server.lobby.LobbyInteractionPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks drops for players denied by the lobby policy or restricted in private waiting.
 * In an active match level, Q/Ctrl+Q goes through the ground item service and other
 * drops of Veiled items are refused.
 */
@Mixin(ServerPlayer.class)
public abstract class VeiledItemDropMixin {
    @Inject(method = "drop(Z)V", at = @At("HEAD"), cancellable = true)
    private void veiled$dropSelectedMatchItem(boolean entireStack, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        GameManager manager = ServerRuntime.find(player.level().getServer());
        // Blocking is checked before the match test, so a blocked player is cancelled even outside
        // a match level and nothing leaves the inventory.
        if (veiled$blocksDrop(manager, player)) {
            ci.cancel();
            return;
        }
        if (manager == null || !manager.isActiveMatchLevel(player.level())) {
            return;
        }
        // The cancel comes before the service call, so vanilla never removes the selected stack
        // even if the service throws. A failure is instead reported to the player under the
        // drop_match_item key.
        ci.cancel();
        try {
            new GroundItemInteractionService().dropSelected(player, entireStack);
        } catch (ItemCommitFailureException failure) {
            VeiledNetworking.sendFailure(player, "drop_match_item", failure);
        }
    }

    @Inject(
        method = "drop(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)"
            + "Lnet/minecraft/world/entity/item/ItemEntity;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void veiled$guardUnmanagedMatchDrop(ItemStack stack, boolean thrown, Prediction prediction,
        CallbackInfoReturnable<ItemEntity> cir) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        GameManager manager = ServerRuntime.find(player.level().getServer());
        if (veiled$blocksDrop(manager, player)) {
            // Null tells the caller that no entity was spawned.
            cir.setReturnValue(null);
            return;
        }
        if (manager == null || !manager.isActiveMatchLevel(player.level())) {
            return;
        }
        // A stack counts as a Veiled item if its item has a kind or it carries the ITEM_INSTANCE
        // component. Other stacks fall through to vanilla even during a match.
        if (VeiledItems.kind(stack.getItem()) != null || stack.has(VeiledItems.ITEM_INSTANCE)) {
            // Returning null spawns no entity for a Veiled item.
            cir.setReturnValue(null);
        }
    }

    @Unique
    private static boolean veiled$blocksDrop(GameManager manager, ServerPlayer player) {
        return manager != null && (LobbyInteractionPolicy.denies(manager, player,
            LobbyInteractionPolicy.Action.DROP_ITEM) || manager.privateWaitingRestricted(player));
    }
}
