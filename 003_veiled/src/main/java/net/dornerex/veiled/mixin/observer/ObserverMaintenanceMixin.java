/*
 * Wraps three ServerPlayerGameMode entry points: breaking a block, using an item on a block, and
 * using an item. Each first passes a gate and then runs the vanilla body inside
 * ObserverMaintenancePolicy.perform. The gate comes from the GameManager found for the player's
 * server. When no manager is found, no gate applies and the action goes straight to perform. Block
 * breaking is gated by worldAccess().canModifyWorld, and both item uses are gated by
 * ObserverInteractionPolicy.mayInteract.
 */
package net.dornerex.veiled.mixin.observer;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.dornerex.veiled.server.observer.ObserverMaintenancePolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gates block breaking and item use behind the world access and observer interaction rules, running
 * permitted actions through the observer maintenance policy.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class ObserverMaintenanceMixin {
    @Shadow @Final protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean veiled$edit(final BlockPos pos, final Operation<Boolean> original) {
        GameManager game = ServerRuntime.find(player.level().getServer());
        // Returning false reports the block as not destroyed, and the original is never called.
        if (game != null && !game.worldAccess().canModifyWorld(player)) return false;
        // The vanilla call is handed over as a lambda, so it runs only if perform invokes it, and
        // perform's result becomes the method's result.
        return ObserverMaintenancePolicy.perform(player, () -> original.call(pos));
    }

    @WrapMethod(method = "useItemOn")
    private InteractionResult veiled$useBlock(final ServerPlayer player, final Level level, final ItemStack stack,
                                              final InteractionHand hand, final BlockHitResult hit,
                                              final Operation<InteractionResult> original) {
        GameManager game = ServerRuntime.find(player.level().getServer());
        if (game != null && !ObserverInteractionPolicy.mayInteract(player, game)) {
            // Only the block-targeted path sends portal feedback, keyed on the hit block's
            // position. Plain item use just fails.
            game.observerInteractions().portalFeedback().sendIfApplicable(player, hit.getBlockPos());
            return InteractionResult.FAIL;
        }
        return ObserverMaintenancePolicy.perform(player, () -> original.call(player, level, stack, hand, hit));
    }

    @WrapMethod(method = "useItem")
    private InteractionResult veiled$useItem(final ServerPlayer player, final Level level, final ItemStack stack,
                                             final InteractionHand hand,
                                             final Operation<InteractionResult> original) {
        GameManager game = ServerRuntime.find(player.level().getServer());
        if (game != null && !ObserverInteractionPolicy.mayInteract(player, game)) {
            return InteractionResult.FAIL;
        }
        return ObserverMaintenancePolicy.perform(player, () -> original.call(player, level, stack, hand));
    }
}
