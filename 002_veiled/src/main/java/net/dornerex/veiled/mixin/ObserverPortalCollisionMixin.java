/*
 * Removes the collision shape of passable portal blocks for server players that
 * ObserverInteractionPolicy classifies as ordinary while they are in an active match level. The
 * injection runs when getCollisionShape returns, after vanilla has computed the shape, and swaps
 * in an empty shape only when ObserverPortalCollisionPolicy both recognises the block state and
 * permits phasing.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ObserverInteractionPolicy;
import net.dornerex.veiled.server.ObserverPortalCollisionPolicy;
import net.dornerex.veiled.server.ServerRuntime;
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

/**
 * A watcher keeps ordinary obstacles, but a passable portal loses its block collision
 * for them in an active match level when phasing is permitted.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ObserverPortalCollisionMixin {
    @Inject(
        method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        at = @At("RETURN"), cancellable = true
    )
    private void veiled$observerPortal(
        BlockGetter level,
        BlockPos pos,
        CollisionContext context,
        CallbackInfoReturnable<VoxelShape> callback
    ) {
        // Contexts without an entity, or holding an entity that is not a server player, keep
        // vanilla's shape; these type checks reject most calls before any GameManager lookup.
        if (!(context instanceof EntityCollisionContext entityContext)
            || !(entityContext.getEntity() instanceof ServerPlayer player)) return;
        GameManager manager = ServerRuntime.find(player.level().getServer());
        // mayPhase is given vanilla's shape before it is replaced, so its decision can depend on
        // the original geometry.
        if (manager != null && manager.isActiveMatchLevel(player.level())
            && ObserverInteractionPolicy.ordinary(player)
            && ObserverPortalCollisionPolicy.isPassablePortal((BlockState)(Object)this)
            && ObserverPortalCollisionPolicy.mayPhase(player, pos, callback.getReturnValue()))
            callback.setReturnValue(Shapes.empty());
    }
}
