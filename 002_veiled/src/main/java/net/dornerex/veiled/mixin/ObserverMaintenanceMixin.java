/*
 * Wraps three ServerPlayerGameMode entry points: block destruction, item use on a block, and item
 * use in the air. Each first asks the GameManager whether the player may act and returns a refusal
 * value if not. Permitted calls run the vanilla body inside ObserverMaintenancePolicy.perform,
 * which receives the acting player and a callback. With no GameManager the gate is skipped and the
 * action still goes through perform.
 */
package net.dornerex.veiled.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ObserverInteractionPolicy;
import net.dornerex.veiled.server.ObserverMaintenancePolicy;
import net.dornerex.veiled.server.ServerRuntime;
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

/** Gates block breaking and item use, running permitted actions through the maintenance policy. */
@Mixin(ServerPlayerGameMode.class)
public abstract class ObserverMaintenanceMixin {
    /**
     * The player who owns this game mode; it serves as the actor for destroyBlock, which has no
     * player parameter.
     */
    @Shadow @Final protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean veiled$edit(BlockPos pos, Operation<Boolean> original) {
        GameManager manager = ServerRuntime.find(player.level().getServer());
        // destroyBlock is gated by canModifyWorld, while both item-use paths use
        // ObserverInteractionPolicy.mayInteract; returning false reports the block as not
        // destroyed.
        if (manager != null && !manager.canModifyWorld(player)) return false;
        return ObserverMaintenancePolicy.perform(player, () -> original.call(pos));
    }

    @WrapMethod(method = "useItemOn")
    private InteractionResult veiled$useBlock(
        ServerPlayer actor,
        Level level,
        ItemStack stack,
        InteractionHand hand,
        BlockHitResult hit,
        Operation<InteractionResult> original
    ) {
        GameManager manager = ServerRuntime.find(actor.level().getServer());
        // FAIL reports the interaction as refused without calling vanilla or the maintenance
        // policy.
        if (manager != null && !ObserverInteractionPolicy.mayInteract(actor, manager))
            return InteractionResult.FAIL;

        return ObserverMaintenancePolicy.perform(
            actor,
            () -> original.call(actor, level, stack, hand, hit)
        );
    }

    @WrapMethod(method = "useItem")
    private InteractionResult veiled$useItem(
        ServerPlayer actor,
        Level level,
        ItemStack stack,
        InteractionHand hand,
        Operation<InteractionResult> original
    ) {
        GameManager manager = ServerRuntime.find(actor.level().getServer());
        if (manager != null && !ObserverInteractionPolicy.mayInteract(actor, manager))
            return InteractionResult.FAIL;

        return ObserverMaintenancePolicy.perform(
            actor,
            () -> original.call(actor, level, stack, hand)
        );
    }
}
