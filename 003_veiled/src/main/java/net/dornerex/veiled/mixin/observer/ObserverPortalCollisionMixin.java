/*
 * Hooks the return of BlockStateBase.getCollisionShape and may replace the computed shape with an
 * empty one. The check narrows in steps. The context must belong to a server player, a GameManager
 * must exist, and the player's level must be its active match level. The player must also be
 * ordinary under the observer policy. Finally, the block state must be a passable portal that the
 * player may phase through at that position.
 */
package net.dornerex.veiled.mixin.observer;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives observer players an empty collision shape for portals they may phase through. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ObserverPortalCollisionMixin {
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void veiled$observerPortal(BlockGetter level, BlockPos pos, CollisionContext context,
                                       CallbackInfoReturnable<VoxelShape> callback) {
        // Non-entity contexts and non-player entities keep the vanilla shape, because returning
        // without setting a value leaves the original in place.
        if (!(context instanceof EntityCollisionContext collision)
                || !(collision.getEntity() instanceof ServerPlayer player)) return;
        GameManager game = ServerRuntime.find(player.level().getServer());
        if (game == null || !game.isActiveMatchLevel(player.level())
                || !ObserverInteractionPolicy.ordinary(player)) return;
        VoxelShape original = callback.getReturnValue();
        // Casting this yields the block state being queried, and the vanilla shape is passed to
        // mayPhase along with the position.
        if (ObserverPortalCollisionPolicy.isPassablePortal((BlockState) (Object) this)
                && ObserverPortalCollisionPolicy.mayPhase(player, pos, original)) {
            callback.setReturnValue(Shapes.empty());
        }
    }
}
