/*
 * Gives an empty collision shape to passable portal blocks for the local player while that player
 * is an ordinary observer in an observed match, so client movement can pass through them. It runs
 * after vanilla computes the shape. The empty shape is used only when
 * ObserverPortalCollisionPolicy agrees both that the block is a passable portal and that the
 * player may phase at this position, given the original shape.
 */
package net.dornerex.veiled.mixin.client.observer;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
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

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ObserverPortalCollisionMixin {
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void veiled$predictPortal(BlockGetter level, BlockPos pos, CollisionContext context,
                                      CallbackInfoReturnable<VoxelShape> callback) {
        // Shape queries without an entity context, or without an entity, keep the vanilla shape.
        if (!(context instanceof EntityCollisionContext collision) || collision.getEntity() == null) return;
        Minecraft client = Minecraft.getInstance(); if (client == null) return;
        LocalPlayer player = client.player;
        // Only the client's own player is changed; other entities, including other observers,
        // collide with the vanilla shape.
        if (player == null || collision.getEntity() != player
                || !ClientAudienceState.isLocalOrdinaryObserver()
                || !ClientAudienceState.inObservedMatch()) return;
        // The && short-circuits, so mayPhase is consulted only for blocks already judged to be
        // passable portals.
        if (ObserverPortalCollisionPolicy.isPassablePortal((BlockState) (Object) this)
                && ObserverPortalCollisionPolicy.mayPhase(player, pos, callback.getReturnValue()))
            callback.setReturnValue(Shapes.empty());
    }
}
