/*
 * Guards and observes every setBlock on server levels. At the head, a write is refused while the
 * level is protected for save or when MatchPortalStateController rejects it; otherwise acoustics
 * are told a block is changing and, in active match levels, whether geometry changes. At return,
 * successful writes are reported to the editor tracker and, when an authorized observer is acting,
 * audited in the match session.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ObserverMaintenancePolicy;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
        at = @At("HEAD"), cancellable = true)
    private void veiled$protectSnapshot(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> ci) {
        // Setting false at HEAD makes setBlock report no change and skips the vanilla write
        // entirely.
        if ((Object)this instanceof ServerLevel level && EditorWorldMutationTracker.protectedForSave(level)) {
            ci.setReturnValue(false);
            return;
        }
        if ((Object)this instanceof ServerLevel level) {
            if (!MatchPortalStateController.permitsChange(level, pos, state)) {
                ci.setReturnValue(false);
                return;
            }
            AcousticRuntime.blockChanging(level, pos);
            // Read before the write happens, so previous is the state about to be replaced.
            BlockState previous = level.getBlockState(pos);
            GameManager manager = ServerRuntime.find(level.getServer());
            // Geometry counts as changing only when the state really differs and either the block
            // type changes or an authorized observer makes the edit; for example, an ordinary
            // player flipping a property of the same block is not a geometry change.
            if (manager != null && manager.isActiveMatchLevel(level)
                    && !previous.equals(state)
                    && (previous.getBlock() != state.getBlock()
                    || ObserverMaintenancePolicy.authorizedActor(level) != null)) {
                AcousticRuntime.geometryChanging(level, pos);
            }
        }
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
        at = @At("RETURN"))
    private void veiled$trackEditorWrite(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> ci) {
        // Both steps check the return value, so writes refused at the head or by vanilla are
        // neither tracked nor audited.
        if (ci.getReturnValueZ() && (Object)this instanceof ServerLevel level) EditorWorldMutationTracker.changed(level, pos);
        if (ci.getReturnValueZ() && (Object)this instanceof ServerLevel level) {
            var actor = ObserverMaintenancePolicy.authorizedActor(level);
            GameManager manager = ServerRuntime.find(level.getServer());
            if (actor != null && manager != null && manager.session() != null) {
                MatchPortalStateController.administrativeChange(level, pos);
                manager.session().audit("observer_world_change", actor.getUUID() + ":" + pos.toShortString() + ":" + state);
            }
        }
    }
}
