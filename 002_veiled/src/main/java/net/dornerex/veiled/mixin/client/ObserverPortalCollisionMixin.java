/*
 * Removes the collision shape of portal blocks for the local ordinary observer during an observed
 * match, as a client-side prediction. The hook runs at RETURN, so vanilla computes the shape first
 * and mayPhase receives it before it is swapped for an empty shape. Every other entity, and any
 * query without an entity, keeps the vanilla shape.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.ClientAudienceState;
import net.dornerex.veiled.server.ObserverPortalCollisionPolicy;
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

/** Lets the local ordinary observer pass through portal blocks when the collision policy allows it. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ObserverPortalCollisionMixin {
    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void veiled$predictPortal(
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> callback
    ) {
        // Shape queries made without an entity context are skipped.
        if (!(context instanceof EntityCollisionContext collision) || collision.getEntity() == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Guards calls that arrive before the client instance exists.
        if (minecraft == null) return;
        LocalPlayer player = minecraft.player;
        // Only the local player is affected; other entities, including remote observers, collide
        // normally here.
        if (player == null || collision.getEntity() != player) return;
        if (!ClientAudienceState.isLocalOrdinaryObserver() || !ClientAudienceState.inObservedMatch()) return;
        if (!ObserverPortalCollisionPolicy.isPassablePortal((BlockState) (Object) this)) return;
        // mayPhase decides from the player, the position and the vanilla shape;
        // ObserverTeleportMixin clears this prediction when the server moves the player.
        if (ObserverPortalCollisionPolicy.mayPhase(player, pos, callback.getReturnValue()))
            callback.setReturnValue(Shapes.empty());
    }
}
