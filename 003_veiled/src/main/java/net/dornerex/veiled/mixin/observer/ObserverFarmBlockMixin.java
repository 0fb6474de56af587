/*
 * Hooks the start of FarmlandBlock.fallOn and cancels it when the falling entity is ordinary under
 * the observer policy.
 */
package net.dornerex.veiled.mixin.observer;

import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels farmland trampling for entities the observer policy marks. */
@Mixin(FarmlandBlock.class)
public abstract class ObserverFarmBlockMixin {
    @Inject(method = "fallOn", at = @At("HEAD"), cancellable = true)
    private void veiled$noObserverTrampling(Level level, BlockState state, BlockPos pos, Entity entity,
                                            double distance, CallbackInfo callback) {
        // Cancelling at the head skips the whole fallOn body for that entity, not only the step
        // that turns farmland into dirt.
        if (ObserverInteractionPolicy.ordinary(entity)) callback.cancel();
    }
}
